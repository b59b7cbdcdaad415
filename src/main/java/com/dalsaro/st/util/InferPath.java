/*
 * Normalizes Unix-style path strings purely as text, joining a relative path onto a working
 * directory. resolve walks the path from left to right. Each step consumes "../", a final "..",
 * "./", a final "." or one name segment, and edits a buffer built from "/name" pieces. main prints
 * three sample resolutions.
 */
package com.dalsaro.st.util;

public class InferPath {

    /**
     * The samples give "/path/to/foo", "/path/bar" and "/bar". In the third, ".." at the root
     * clears the buffer, so the extra ".." entries there are harmless.
     */
    public static void main( String[] args ) {
        String result = InferPath.resolve( "../../foo", "/path/to/user/home" );
        System.out.println( result );
        result = InferPath.resolve( "../foo/.//../../bar/./", "/path/to/user/" );
        System.out.println( result );
        result = InferPath.resolve( "/../..//./foo/./../../bar/./", null );
        System.out.println( result );
    }


    /**
     * Resolves an unnormalized path using the passed working directory.
     *
     * This method normalizes the path per Unix conventions.  Specifically:
     * 1) Repeated slashes '/' are folded into one.
     * 2) '.' and './' are ignored.
     * 3) '..' and '../' cause the preceding directory element, if one exists,
     *          to be removed.
     * 4) If the path is not absolute, meaning it does not begin with '/' then
     *          the working directory is prepended.
     *
     * Notably, this method does not resolve symlinks or throw exceptions when
     * working with relative pathnames.
     *
     * @param path Path to normalize.
     * @param pwd Working directory to use if the path is relative.
     * @return normalized path, as described above.
     */
    public static String resolve( String path, String pwd ) {
        StringBuffer workpath = new StringBuffer(1024);
        int index;

        if ( path == null ) {
            return (null);
        }
        // Shortcut
        if ( path.length() == 0 ) {
            // An empty path is read as ".", so it resolves to the working directory without its
            // trailing slash.
            path = ".";
        }

        if ( path.charAt(0) != '/' ) {
            // A relative path cannot be resolved without an absolute working directory, so a null
            // pwd or one not starting with "/" yields null.
            if ( pwd == null || !pwd.startsWith("/") ) {
                return(null);
            } else {
                // A trailing slash is dropped, so that '..' removes the last field
                workpath.insert(0, pwd.endsWith("/") ? pwd.substring(0, pwd.length() - 1) : pwd);
            }
        }

        int offset = 0;
        int length = path.length();
        while( offset < length ) {
            // Only "../" or a ".." that ends the path counts as a parent step. Names such as "..x"
            // or "..." fall through to the segment branch and are kept.
            if ( path.startsWith("../", offset) ) {
                offset += 3;
                String current = workpath.toString();
                // Eliminate previous field
                if ( (index = current.lastIndexOf('/') ) <= 0 ) {
                    // Clear the path if the only slash is the first character or there is none.
                    workpath.setLength(0);
                } else {
                    // Cutting at the last slash drops one "/name"; for example, "/path/to/user"
                    // becomes "/path/to".
                    workpath.setLength(index);
                }
            } else if ( path.startsWith("..", offset) && offset+2 >= length ) {
                offset += 2;
                String current = workpath.toString();
                // Eliminate previous field
                if ( (index = current.lastIndexOf('/') ) <= 0 ) {
                    // Clear the path if the only slash is the first character or there is none.
                    workpath.setLength(0);
                } else {
                    workpath.setLength(index);
                }
            } else if ( path.startsWith("./", offset) ) {
                // Just skip it
                offset += 2;
            } else if (path.startsWith(".", offset) && offset+1 >= length ) {
                // Just skip it
                offset += 1;
            } else {
                String current = workpath.toString();
                String remaining = path.substring(offset);
                // A remainder starting with "/" means a repeated separator, as in "foo//bar". It
                // is skipped one slash at a time.
                if ( (index = remaining.indexOf('/')) == 0 ) {
                    // Collapse extra slash
                    offset++;
                } else if ( index < 0 ) {
                    // No remaining slashes, store at once.
                    offset = length;
                    // Avoids a doubled separator when the buffer already ends in "/". Only a pwd
                    // ending in more than one slash leaves it that way.
                    if ( current.endsWith("/") ) {
                        workpath.append( remaining );
                    } else {
                        workpath.append( "/" + remaining );
                    }
                } else {
                    // Remove the string up to the slash.
                    offset += index+1;
                    if ( current.endsWith("/") ) {
                        workpath.append( remaining.substring( 0, index ) );
                    } else {
                        workpath.append( "/" + remaining.substring( 0, index ) );
                    }
                }
            }
        }

        String current = workpath.toString();
        // Drops a single trailing slash, which only such a pwd can leave behind.
        if ( current.endsWith("/") ) {
            workpath.setLength( workpath.length() - 1 );
        }
        // An emptied buffer means the root "/". This happens after ".." climbs above the root or
        // when an absolute path reduces to nothing.
        if ( workpath.length() == 0 ) {
            workpath.insert(0, "/");
        }

        return( workpath.toString() );
    }

}

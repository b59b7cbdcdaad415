/*
 * Checks file access rights and creates, re-owns, re-permissions, purges and validates
 * directories, switching between Windows and UNIX behavior through a platform flag read once at
 * class load. Public access checks normalize their input and funnel into one private checker,
 * which reads UNIX mode bits through the javaunix library or, on Windows, asks the file system
 * directly. The many createDirectory overloads all end in one of two private walkers. Each walker
 * starts at the path's root, creates every missing name element in turn, and applies owner, group
 * and permissions only to the elements it created. Recursive owner and permission changes share a
 * stack-driven traversal whose FileRegistryFilter remembers canonical paths, so no directory is
 * entered twice.
 */
package com.dalsaro.st.util;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.dalsaro.util.StringUtil;
import com.dalsaro.util.SystemUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javaunix.Group;
import javaunix.Password;
import javaunix.PermissionDeniedException;
import javaunix.UnixSystem;
import javaunix.io.FileStatus;
import javaunix.io.UnixFile;
import javaunix.io.UnixFileException;

import org.apache.log4j.Logger;

/**
 * Utilities for checking and creating files and directories, both on Windows and UNIX systems.
 */
public class FileUtils {
	private static final Logger sLogger = Logger.getLogger( FileUtils.class );
	/**
	 * Characters which should not be included in directory name on UNIX systems
	 * while specific characters are not valid in Unicode directory names. 
	 */
	private static final String INVALID_CHARACTERS_UNIX = "\\:*?\"<>|";
	/**
	 * Characters which should not be included in directory name on Windows systems.
	 * Specific characters are not valid in Unicode directory names. 
	 */
	private static final String INVALID_CHARACTERS_WINDOWS = ":/*?\"<>|";
	/**
	 * Name of a service directory that isEmptyDirectory ignores when judging emptiness and that
	 * the recursive owner and permission traversals never descend into.
	 */
	public static final String ST_FILE_SYSTEM_SERVICE_DIRECTORY = ".stfs";

	/**
	 * Access request flags for isAccessible, combined with OR; e.g. R_OK | X_OK = 5 asks for read
	 * and execute. The values equal the low three bits of a UNIX permission triplet, which the
	 * private checker relies on when it compares them with shifted mode bits.
	 */
	public static final int R_OK = 4;
	public static final int W_OK = 2;
	public static final int X_OK = 1;

	/**
	 * UNIX mode masks parsed from octal strings, e.g. S_IRUSR is 0400 octal, 256 decimal; the
	 * private checker tests a raw file status mode against them.
	 */
	private static final int S_IRUSR = Integer.parseInt("0000400", 8);
	private static final int S_IWUSR = Integer.parseInt("0000200", 8);
	private static final int S_IXUSR = Integer.parseInt("0000100", 8);
	private static final int S_IRGRP = Integer.parseInt("0000040", 8);
	private static final int S_IWGRP = Integer.parseInt("0000020", 8);
	private static final int S_IXGRP = Integer.parseInt("0000010", 8);
	private static final int S_IROTH = Integer.parseInt("0000004", 8);
	private static final int S_IWOTH = Integer.parseInt("0000002", 8);
	private static final int S_IXOTH = Integer.parseInt("0000001", 8);
	
	/** Modes of changing directory ownership. */
	public enum DirectoryPermissionsChangeMode {
		/**
		 * Parsed by name from the string argument of changeDirectoryOwner, so that string must
		 * match a constant exactly, case included, or Enum.valueOf throws
		 * IllegalArgumentException.
		 */
		NONE, RECURSIVE, NONRECURSIVE
	}
	/**
	 * Read once when the class loads and used by the access checks, the validators and the Cygwin
	 * helpers; several create and permission methods call SystemUtils.isWindows() again instead.
	 */
	private static final boolean sIsWindows = SystemUtils.isWindows();   

	/**
	 * Checks accessibility of a file. Checked only own directory permissions in UNIX systems.
	 *  
	 * @param path absolute path to the file
	 * @param mode check mode, combination of {@link #R_OK R_OK}, {@link #W_OK W_OK}, {@link #X_OK X_OK}
	 * @return <code>true</code> if user has set accessibility on a file or directory
	 */
//	CHECKSTYLE:OFF
	public static boolean isAccessible(File path, int mode,  boolean impersonated, long uid, long gid, boolean realUser) {
	    // A null path is reported inaccessible, while a path that does not exist is reported
	    // accessible (true).
	    if (path == null) return false;
	    if (!path.exists()) return true;
	    // Without impersonation on UNIX the supplied uid and gid are ignored and the effective ids
	    // of this process are checked instead; on Windows they pass through unchanged, and the
	    // private checker does not use them there.
	    if (!impersonated && !sIsWindows) {
		        uid = UnixSystem.getEffectiveUid();
		        gid = UnixSystem.getEffectiveGid();
		    }
	    // realUser only matters on Windows, where it selects the javaunix check over the NIO
	    // check.
	    return isAccessible(path.getAbsolutePath(),  mode,  uid,  gid, realUser);
	}
	
	/**
	 * Checks accessibility of a file. Checked only own directory permissions in UNIX systems.
	 *  
	 * @param path absolute path to the file
	 * @param mode check mode, combination of {@link #R_OK R_OK}, {@link #W_OK W_OK}, {@link #X_OK X_OK}
	 * @return <code>true</code> if user has set accessibility on a file or directory
	 */
//	CHECKSTYLE:OFF
	public static boolean isAccessible(Path path, int mode,  boolean impersonated, long uid, long gid, boolean realUser) {
	    // Same contract as the File overload: null gives false, a missing path gives true.
	    if (path == null) return false;
	    
	    if (!Files.exists(path))
	    	return true;
	    
	    // Effective ids replace the supplied ones unless the caller is impersonating or the
	    // platform is Windows.
	    if (!impersonated && !sIsWindows) {
		        uid = UnixSystem.getEffectiveUid();
		        gid = UnixSystem.getEffectiveGid();
		    }
	    return isAccessible(path.toAbsolutePath().toString(),  mode,  uid,  gid, realUser);
	}
	
	/**
	 * Paths under 240 characters are returned as they are; longer ones are put into
	 * extended-length form so GetShortPathName can resolve them, and the short form is returned.
	 * path must not be null.
	 */
	public static String getWindowsShortPathName(String path) throws Exception {
		if ( path.length() <240 )
			return path;
			
		// If the Win32 call writes nothing, the buffer stays all NULs, Native.toString yields an
		// empty string and the original path is returned at the end.
		final char[ ] result = new char[8096] ;
		// A path starting with two backslashes is a UNC share; its leading backslashes are
		// replaced by the \\?\UNC\ prefix, while other paths get \\?\ prepended, e.g.
		// \\srv\share\x becomes \\?\UNC\srv\share\x.
		boolean isUncPath = path.startsWith("\\\\");
		// if network path - convert "\\" to "\\?\UNC\" to resolve long path name through UNC standard.
		String longPath = isUncPath ? "\\\\?\\UNC\\" + path.replaceFirst("\\\\\\\\", "") : "\\\\?\\" + path;
		Kernel32.INSTANCE.GetShortPathName( longPath, result, result.length );
		String pathResult;
		// The prefix added above is removed again: for UNC results it is turned back into two
		// leading backslashes, otherwise it is simply dropped.
		if (isUncPath) {
			// Remove special path marker here
			pathResult = Native.toString( result ).replaceFirst("\\\\\\\\\\?\\\\UNC\\\\", "\\\\\\\\");
		} else {
			pathResult =  Native.toString( result ).replaceFirst("\\\\\\\\\\?\\\\", "");
		}
		// An empty or blank result falls back to the input path.
		if (StringUtil.isNullOrEmptyTrimmed(pathResult))
			return path;		
		return pathResult;
	}

	/**
	 * <p> Checks accessibility of a file. On Windows: </p>
	 * <p>
	 * <ul>
	 * <li> Checks only files, folders are assumed that they can be always read and viewed. </li>
	 * <li> For tomcat process verifies against user account.</li>
	 * <li> For client process verifies against effective user, ie. Administrator. <li>
	 * <li> For client process doesn't check actual user. For NTFS shares this mean Administrator will 
	 * be able to see files he has no access rights for. </li>
	 * </ul>
	 * </p> 
	 * <p>
	 * On UNIX:
	 * <ul>
	 * <li> Works both for files and folders. </li>
	 * <li> Takes care about secondary groups assigned to user. </li> 
	 * </ul>
	 * </p>  
	 * 
	 * @return <code>true</code> if user has set accessibility on a file or directory
	 */
	private static boolean isAccessible(String path, int mode,  long uid, long gid, boolean runningAsRealUser) {
		// On Windows the uid and gid arguments are unused; each requested flag is checked and
		// ANDed into result, so a mode of 0 yields true.
		if (sIsWindows) {
			boolean result = true;
			// The real-user branch checks through javaunix on the short path name; if shortening
			// throws, the warning is logged and the original path is used.
			if (runningAsRealUser) {
				UnixFile unixFile;
				try {
					unixFile = new UnixFile(getWindowsShortPathName(path));
				} catch (Exception e) {
					sLogger.warn(e.getLocalizedMessage(), e);
					// in case of network path that cannot be converted to "\\?\UNC\" path,
					// use current path instead
					unixFile = new UnixFile(path);
				}

				if ((mode & R_OK) != 0) {
					result = result && unixFile.canRead();
				}

				if ((mode & W_OK) != 0) {
					result = result && unixFile.canWrite();
				}

				if ((mode & X_OK) != 0) {
					result = result && unixFile.canExec();
				}
			} else {
				// Otherwise the NIO checks run against the rights of the current process.
				if ((mode & R_OK) != 0) {
					result = result && Files.isReadable(Paths.get(path));
				}

				if ((mode & W_OK) != 0) {
					result = result && Files.isWritable(Paths.get(path));
				}

				if ((mode & X_OK) != 0) {
					result = result && Files.isExecutable(Paths.get(path));
				}
			}
			return result;
		}

		// UNIX: a status lookup that fails is treated like a missing file and reported accessible.
		UnixFile unixFile = new UnixFile(path);
		int m;
		FileStatus status;
		try {
    		status = unixFile.getFileStatus();
    		// m keeps only the three request flags, so stray higher bits in mode are ignored; e.g.
    		// mode 12 gives m = 4.
    		m = ((mode & R_OK) != 0 ? R_OK : 0) + ((mode & W_OK) != 0 ? W_OK : 0) + ((mode & X_OK) != 0 ? X_OK : 0);
    	} catch (UnixFileException ufe) { 
    		// just in case can be triggered by "NoSuchFile"
    		return true;
    	} // status should be always OK
        
		// Rebuilds only the nine permission bits from the raw mode, dropping file type, setuid,
		// setgid and sticky bits; because the S_I* masks equal the weights used, a regular file
		// with mode 0100754 octal becomes 0754 (492).
		int s = status.getMode();
		s = ((s & S_IRUSR) != 0 ? 256 : 0) +
            ((s & S_IWUSR) != 0 ? 128 : 0) +
            ((s & S_IXUSR) != 0 ? 64 : 0) +
            ((s & S_IRGRP) != 0 ? 32 : 0) +
            ((s & S_IWGRP) != 0 ? 16 : 0) +
            ((s & S_IXGRP) != 0 ? 8 : 0) +
            ((s & S_IROTH) != 0 ? 4 : 0) +
            ((s & S_IWOTH) != 0 ? 2 : 0) +
            ((s & S_IXOTH) != 0 ? 1 : 0);
        
		// this is needed to check owner, group and other groups
		if (uid == status.getUid()) {
			// The owner test comes first, so an owner is judged only by the owner triplet even
			// when group or others grant more; the shift moves that triplet into the low three
			// bits compared with m.
			s = (s >> 6);
		} else if (gid == status.getGid() || isUserSecondaryGroup(uid, status.getGid())) {
			// Members of the file's group, by the given gid or by secondary membership, are judged
			// by the group triplet; anyone else keeps s unshifted, whose low three bits are the
			// others triplet.
			s = (s >> 3);
		}
		
		// Access is granted only if every requested bit is set in the low bits of s. Example for
		// 0754 with m = R_OK|X_OK = 5: the owner gets 7, 5 & ~7 = 0, true; an outsider gets 4, 5 &
		// ~4 = 1, false.
		return ((m & ~s) == 0);
	}

//  CHECKSTYLE:ON
	
	private static boolean isUserSecondaryGroup(long uid, long gid) {
		// Resolves the uid to a user name and returns true only when that name appears in the
		// group's member list; membership through the given gid is covered by the caller's direct
		// comparison.
		try {
			Password user = UnixSystem.getPasswordByUid(uid);
			String userName = user.getName();
			Group group = UnixSystem.getGroupByGid(gid);
			String[] groupMembers = group.getMembers();
			if (groupMembers == null 
					|| !Arrays.asList(groupMembers).contains(userName)) {
				return false;
			}
			return true;
		} catch (PermissionDeniedException pde) {
			if (sLogger.isDebugEnabled()) {
				String msg = MessageFormat.format("Cannot check if a group with gid {0} is a secondary group for user with uid {1} ", gid, uid);
				sLogger.debug(msg, pde);
			}
		}
		return false;
	}
	
	/**
	 * Changes owner of existing directory.
	 * Also changes owner of all subdirectories and files in specified directory, 
	 * only if changeMode parameter has value RECURSIVE. 
	 * 
	 * @param  directory 		{@link java.io.File File} object specifying the existing directory to be modified
	 * @param  uid  			uid of the new owner
	 * @param  gid  			gid of the new owner
	 * @param  changeModeString <b>RECURSIVE</b> to make  {@code chown} also for all subdirectories and files in changed directory,  
	 * 							<b>NONRECURSIVE</b> to make {@code chown} for specified directory only,   
	 *  						<b>NONE</b> to omit {@code chown} operation. 
	 * @throws IOException if the path is not an absolute path of an existing directory
	 */
	public static void changeDirectoryOwner(File directory, long uid, long gid, 
			String changeModeString) throws IOException {
		// An unknown mode name throws IllegalArgumentException before anything is touched; NONE
		// returns at once, even for a relative or missing directory.
		DirectoryPermissionsChangeMode  changeMode = DirectoryPermissionsChangeMode.valueOf(changeModeString);
		if (changeMode == DirectoryPermissionsChangeMode.NONE)
			return;
	    if (directory.isAbsolute()) {
	    	if (!directory.isDirectory()) throw new IOException("The specified path: " + directory + " is not an existing directory.");
	    	// Depth-first traversal with an explicit stack rather than recursion; pathsRegistry
	    	// holds canonical paths already queued and is seeded with the start directory, so a
	    	// link back to it is not followed.
	    	Stack<UnixFile> pathsToChown = new Stack<UnixFile>();
	    	Set<String>pathsRegistry = new HashSet<String>();
	    	pathsToChown.add(new UnixFile(directory.getAbsolutePath()));
	    	pathsRegistry.add(directory.getCanonicalPath());
	    	while (!pathsToChown.isEmpty()) {
	    		UnixFile path = pathsToChown.pop();
    			// Each popped entry, file or directory, is chowned before it is listed, so
    			// NONRECURSIVE stops after the start directory.
    			path.chown(uid, gid);
    			if (changeMode == DirectoryPermissionsChangeMode.RECURSIVE) {
    				// A fresh filter copies the registry and adds every entry it accepts, and its
    				// copy then replaces pathsRegistry so later listings see it. Regular files are
    				// always accepted; directories only when not named
    				// ST_FILE_SYSTEM_SERVICE_DIRECTORY and not yet registered.
    				FileRegistryFilter filter = new FileRegistryFilter(pathsRegistry);
    				File[] filesAndDirsToChown = path.listFiles(filter);
    				pathsRegistry = filter.getPathsRegistry();
    				// listFiles returns null for a regular file or on an I/O error, so files are
    				// chowned but never expanded.
    				if (filesAndDirsToChown != null) {
    					for (File subdir : filesAndDirsToChown) {
    						pathsToChown.push(new UnixFile(subdir.getAbsolutePath()));
    					}
    				}
    			}
	    	}
	    } else {
	    	throw new IOException("Directory is not an absolute path: " + directory);
	    }
	}	
	
	/**
	 * <p>Note: On windows OS this methods just creates directories without setting any permissions</p>
	 * @param directory - new directory to be created
	 * @param uid - Owner user id (uid) of directory on Unix systems or user name on Windows systems
	 * @param gid - Owner user group id (gid) on Unix systems or user group name on Windows systems
	 * @param user - value is not used
	 * @throws IOException If something went wrong while creating a directory
	 */
	public static void createDirectory( Path directory, long uid, long gid, String user) throws IOException {
		// The numeric ids become strings that are later looked up as user and group names through
		// the file system's UserPrincipalLookupService; user is ignored.
		createDirectory(directory, String.valueOf(uid), String.valueOf(gid));
	}
	/**
	 * Same id-to-name conversion, with an explicit permission set applied to each newly created
	 * directory.
	 */
	public static void createDirectory( File directory, long uid, long gid, Set<PosixFilePermission> permissions) throws IOException {
		createDirectory(directory.toPath(), String.valueOf(uid), String.valueOf(gid), permissions);
	}
	/**
	 * <p>Note: On windows OS this methods just creates directories without setting any permissions</p>
	 * @param directory - new directory to be created
	 * @param uid - Owner user id (uid) of directory on Unix systems or user name on Windows systems
	 * @param gid - Owner user group id (gid) on Unix systems or user group name on Windows systems
	 * @param user - value is not used
	 * @throws IOException If something went wrong while creating a directory
	 */
	public static void createDirectory( File directory, long uid, long gid, String user) throws IOException {
		createDirectory(directory.toPath(), uid, gid, user);
	}
	/**
	 * <p>Note: On windows OS this methods just creates directories without setting any permissions</p>
	 * @param directory - new directory to be created
	 * @param uid - Owner user id (uid) of directory on Unix systems or user name on Windows systems
	 * @param gid - Owner user group id (gid) on Unix systems or user group name on Windows systems
	 * @throws IOException If something went wrong while creating a directory
	 */
	public static void createDirectory( Path directory, String uid, String gid) throws IOException {
		createDirInternal(directory, uid, gid, null, null);
	}

	/**
	 * <p>Note: On windows OS this methods just creates directories without setting any permissions</p>
	 * @param directory - new directory to be created
	 * @param uid - Owner user id (uid) of directory on Unix systems or user name on Windows systems
	 * @param gid - Owner user group id (gid) on Unix systems or user group name on Windows systems
	 * @param umask - umask octal values for the new directories
	 * @throws IOException If something went wrong while creating a directory
	 */
	public static void createDirectory( Path directory, String uid, String gid, String umask) throws IOException {
		// umask is given as octal digits and turned into permissions by subtracting from 777, as
		// the principal-based walker shows.
		createDirInternal(directory, uid, gid, umask, null);
	}
	/**
	 * <p>Note: On windows OS this methods just creates directories without setting any permissions</p>
	 * @param directory - new directory to be created
	 * @param uid - Owner user id (uid) of directory on Unix systems or user name on Windows systems
	 * @param gid - Owner user group id (gid) on Unix systems or user group name on Windows systems
	 * @param permissions - unix permissions for the new directories
	 * @throws IOException If something went wrong while creating a directory
	 */
	public static void createDirectory( Path directory, String uid, String gid, Set<PosixFilePermission> permissions) throws IOException {
		createDirInternal(directory, uid, gid, null, permissions);
	}
	
	/**
	 * @param directory - new directory to be created
	 * @param uidStr - String representation of Owner user id on Unix systems or user name on Windows systems
	 * @param gidStr - String representation of Owner user group id on Unix systems or user group name on Windows systems
	 * @param umaskStr - umask octal value for the new directories
	 * @param permissions - unix permissions for the new directories
	 * @throws IOException If something went wrong while creating a directory
	 */
	private static void createDirInternal( Path directory, String uidStr, String gidStr, String umaskStr, Set<PosixFilePermission> permissions) throws IOException {
		// On Windows the ids are not looked up at all; the directory chain is just created with
		// default attributes.
		if (SystemUtils.isWindows()) {
			FileUtils.createDirectory(directory);
		} else {
			UserPrincipal userPrincipal = null;
			GroupPrincipal groupPrincipal = null;
			// A name that cannot be resolved is logged and leaves its principal null, so the
			// directory is still created and that attribute is left as the file system sets it.
			UserPrincipalLookupService principalLookupService = directory.getFileSystem().getUserPrincipalLookupService();
			try {
				userPrincipal = principalLookupService.lookupPrincipalByName(uidStr);
			} catch (UserPrincipalNotFoundException e) {
				sLogger.warn("Unable to lookup user " + uidStr, e);
			}
			try {
				groupPrincipal = principalLookupService.lookupPrincipalByGroupName(gidStr);
			} catch (UserPrincipalNotFoundException e) {
				sLogger.warn("Unable to lookup group " + gidStr, e);
			}
			createDirInternal(directory, userPrincipal, groupPrincipal, umaskStr, permissions);
		}
	}
	
	/**
	 * Note: On Windows OS this methods just creates directories without setting any permissions</p>
	 * @param directory - new directory to be created
	 * @param owner - Owner user
	 * @param group - Owner user group. If null, then owner user primary group used as default value.
	 * @throws IOException If something went wrong while creating a directory
	 */
	public static void createDirectory( Path directory, UserPrincipal owner, GroupPrincipal group) throws IOException {
		createDirInternal(directory, owner, group, null, null);
	}

	/**
	 * <p>Note: On Windows OS this methods just creates directories without setting any permissions</p>
	 * @param directory - new directory to be created
	 * @param owner - Owner user
	 * @param group - Owner user group. If null, then owner user primary group used as default value.
	 * @param umask - umask octal values for the new directories
	 * @throws IOException If something went wrong while creating a directory
	 */
	public static void createDirectory( Path directory, UserPrincipal owner, GroupPrincipal group, String umask) throws IOException {
		createDirInternal(directory, owner, group, umask, null);
	}

	/**
	 * <p>Note: On Windows OS this methods just creates directories without setting any permissions</p>
	 * @param directory - new directory to be created
	 * @param owner - Owner user
	 * @param group - Owner user group. If null, then owner user primary group used as default value.
	 * @param permissions - unix permissions for the new directories
	 * @throws IOException If something went wrong while creating a directory
	 */
	public static void createDirectory( Path directory, UserPrincipal owner, GroupPrincipal group, Set<PosixFilePermission> permissions) throws IOException {
		createDirInternal(directory, owner, group, null, permissions);
	}

	/**
	 * <p>Note: On Windows OS this methods just creates directories without setting any permissions</p>
	 * @param directory New directory to be created
	 * @param owner New directory owner. Can be null (an owner name that could not be looked up), and in that case the owner is left as created.
	 * @param group New directory owner group. Can be null, and in that case the owner user primary group used as default value.
	 * @param umask New directory permission octal values. User permissions should not be included in it.
	 * @param permissions New unix permissions for the directories. If null, {@link #createDirectory(Path,String,String) default permissions} are used.
	 * @throws IOException If something went wrong while creating a directory
	 */
	private static void createDirInternal(Path directory, UserPrincipal owner, GroupPrincipal group, String umask, Set<PosixFilePermission> permissions) throws IOException {
		// only one settings type is allowed: umask or permissions
		if (umask != null && permissions != null) {
			// Supplying both umask and permissions is rejected before any file system access.
			throw new IllegalArgumentException("Both umask and permissions can not be set.");
		}
		// Relative paths are rejected with IOException; an existing regular file at the target is
		// rejected as well.
		if (directory.isAbsolute()) {
			if (Files.isRegularFile(directory)) {
				throw new IOException("Directory path is an existing file: " + directory);
			}
			// Nothing is done when the target is already a directory or when its root does not
			// exist; both cases return without error.
			if (!Files.isDirectory(directory) && Files.exists(directory.getRoot())) {
				Path dir = directory.getRoot();
				// perms stays null on Windows and when neither umask nor permissions is given, so
				// new directories then keep the default mode.
				Set<PosixFilePermission> perms = null;
				if (!SystemUtils.isWindows()) {
					// prepare permissions for new unix directories
					if (!StringUtil.isNullOrEmpty(umask)) {
						// The umask text is read as a decimal number and subtracted from 777, and
						// the digits of the result are the triplets: "022" gives 22, 777 - 22 =
						// 755, i.e. rwxr-xr-x. With octal digits no borrow occurs, so each digit
						// is subtracted on its own.
						perms = modeToPosixFilePermissionsSet(777 - Integer.valueOf(umask));
					}
					if (permissions != null) {	// if both umask and permissions are set, 
												// specified by permissions will be used
						perms = permissions;
					}
				}
				// Rebuilds the path one name element at a time from the root, e.g. /a/b/c visits
				// /a, /a/b, /a/b/c; only elements that do not exist yet are created and given
				// owner, group and permissions, so existing parents keep theirs.
				int index = 0;
				while (index < directory.getNameCount()) {
					dir = dir.resolve(directory.getName(index++));
					if (!Files.exists(dir)) {
						try {
							// Creates a single level; FileAlreadyExistsException means the entry
							// appeared after the existence check.
							Files.createDirectory(dir);
							if (SystemUtils.isWindows()) {
								// TODO: There is not possible to change owner from not-elevated application.
								AclFileAttributeView aclAttrsView = Files.getFileAttributeView(dir, AclFileAttributeView.class);
								// On Windows the owner is set through the ACL view.
								aclAttrsView.setOwner(owner);
							} else {
								PosixFileAttributeView fileAttributeView = Files.getFileAttributeView(dir, PosixFileAttributeView.class);
								// A file system without POSIX attributes only logs a warning, and
								// the directory keeps the attributes it was created with.
								if (fileAttributeView != null) {
									if (owner != null) {
										// Owner, group and permissions are applied in that order;
										// null values are skipped, leaving what the file system
										// assigned.
										fileAttributeView.setOwner(owner);
									}
									if (group != null) {
										fileAttributeView.setGroup(group);
									}
									if (perms != null) {
										fileAttributeView.setPermissions(perms);
									}
								} else {
									sLogger.warn("POSIX attributes are not supported for path " + dir);
								}
							}
						} catch (FileAlreadyExistsException e) {
							// Another creator got there first: an existing directory is accepted
							// and only logged at debug level, without owner or permissions being
							// applied, while any other kind of entry is logged and the exception
							// rethrown.
							if (!Files.isDirectory(dir)) {
								sLogger.error("Directory failed creation: " + dir, e);
								throw e;
							}
							if (sLogger.isDebugEnabled()) {
								sLogger.debug("Directory is already created: " + dir, e);
							}
						}
					}
				}
			}
		} else {
			throw new IOException("Directory is not an absolute path: " + directory);
		}
	}

	/**
	 * Creates empty directory with default permissions. Create parent directories
	 * with default permissions, if not exists.
	 * 
	 * @param directory directory to create
	 * @throws IOException if some parent directories do not exist and fail 
	 *         creation, or primary directory fails creation
	 */
	public static void createDirectory(Path directory) throws IOException {
		// Reaches the umask/permissions walker with neither set, so missing directories get
		// default attributes.
		createDirInternal(directory, null, null);
	}

	/**
	 * Creates empty directory with default permissions. Create parent directories
	 * with default permissions, if not exists.
	 * 
	 * @param directory directory to create
	 * @param umask - umask octal value for the new directories
	 * @throws IOException if some parent directories do not exist and fail 
	 *         creation, or primary directory fails creation
	 */
	public static void createDirectory(Path directory, String umask) throws IOException {
		createDirInternal(directory, umask, null);
	}

	/**
	 * Creates empty directory with default permissions. Create parent directories
	 * with default permissions, if not exists.
	 * 
	 * @param directory directory to create
	 * @param permissions - unix permissions for the new directories
	 * @throws IOException if some parent directories do not exist and fail 
	 *         creation, or primary directory fails creation
	 */
	public static void createDirectory(Path directory, Set<PosixFilePermission> permissions) throws IOException {
		createDirInternal(directory, null, permissions);
	}

	/**
	 * Walks like the principal-based version but never changes owner or group.
	 */
	private static void createDirInternal(Path directory, String umask, Set<PosixFilePermission> permissions) throws IOException {

		// only one settings type is allowed: umask or permissions
		if (umask != null && permissions != null) {
			throw new IllegalArgumentException(
					"umask and permissions can not be set at the same time.");
		}

		if (directory.isAbsolute()) {
			if (Files.isRegularFile(directory)) {
				throw new IOException("Directory path is an existing file: " + directory);
			}

			// An existing directory is left untouched, even if its permissions differ from perms.
			if (!Files.isDirectory(directory)) {
				Set<PosixFilePermission> perms = null;

				if (!SystemUtils.isWindows()) {
					// prepare permissions for new unix directories
					if (!StringUtil.isNullOrEmpty(umask)) {
						// Same decimal subtraction as the principal-based walker: umask "027"
						// gives 750, rwxr-x---.
						perms = modeToPosixFilePermissionsSet(777 - Integer.valueOf(umask));
					}
					if (permissions != null) {	// if both umask and permissions are set, 
												// specified by permissions will be used
						perms = permissions;
					}
				}

				// If the root is missing, nothing is created and no error is raised.
				if (Files.exists(directory.getRoot())) {
					Path dir = directory.getRoot();

					int index = 0;
					while (index < directory.getNameCount()) {
						// Name elements are appended in order from the root; only missing ones are
						// created.
						dir = dir.resolve(directory.getName(index++));

						if (Files.notExists(dir)) {
							try {
								Files.createDirectory(dir);
							} catch (IOException e) {
								if (Files.isDirectory(dir)) {
									sLogger.debug("Provided path is an existing directory.", e);
								} else {
									throw e;
								}
							}
							// Setting permissions on unix systems
							if (perms != null) {
								// Because this step follows the catch, permissions are applied
								// even to a directory that was created concurrently.
								PosixFileAttributeView fileAttributeView = Files.getFileAttributeView(dir, PosixFileAttributeView.class);
								if (fileAttributeView != null) {
									fileAttributeView.setPermissions(perms);
								} else {
									sLogger.warn("POSIX attributes are not supported for path " + dir);
								}
							}
						}
					}
				} // else - something is seriously wrong with file system
			}
		} else {
			throw new IOException("Directory is not an absolute path: " + directory);
		}
	}

	/**
	 * Creates empty directory with permissions for all users. Create
	 * parent directories with permissions for all users, if not exists.
	 *  
	 * @param directory directory to create
	 * @throws IOException if some parent directories do not exist and fail 
	 *         creation, or primary directory fails creation
	 */
	public static void createDirectoryWithEveryonePermission(File directory) throws IOException {
		// TODO: Remove old methods after client refactoring

		if (directory.isAbsolute()) {
			// A regular file at the target is rejected.
			if (directory.isFile()) {
				throw new IOException("Directory path is an existing file: " + directory);
			}

			if (!directory.isDirectory()) {

				// Collects the target and every missing ancestor, nearest first, stopping at the
				// first one that is an existing directory.
				List<File> dirList = new ArrayList<File>();
				File subDir = directory;

				while( subDir != null && !subDir.isDirectory()) {
					dirList.add(subDir);
					subDir = subDir.getParentFile();

					// A null parent means no ancestor is an existing directory; IOException is
					// thrown before anything is created.
					if (subDir == null) {
						throw new IOException("Invalid directory path: " + directory);
					}
				}

				// Creates from the topmost missing ancestor down. A failed mkdir is tolerated when
				// the directory exists anyway, and on UNIX each new level gets mode 0777 (octal)
				// through javaunix.
				for (int index = dirList.size() - 1; index >= 0; --index) {
					subDir = dirList.get(index);

					if (!subDir.mkdir() &&
							!subDir.isDirectory()) {  // The directory can be already created by another thread. 
						throw new IOException("Directory failed creation: " + subDir);
					}
					if (!sIsWindows) {
						new UnixFile(subDir.getPath()).setMode(0777);
					}
				}
			}

			// On UNIX the target itself is set to 0777 even when it already existed.
			if (!sIsWindows) {
				new UnixFile(directory.getPath()).setMode(0777);
			}
		} else {
			throw new IOException("Directory is not an absolute path: " + directory);
		}
	}

	/**
	 * Removes all subdirectories and files from target directory.
	 * Target directory left empty and should be recreated with any 
	 * necessary permissions.
	 * 
	 * @param directory directory for purging
	 * @throws IOException if specified directory does not exist, or it is not
	 *         a directory, or it is relative path, or purging failed
	 */
	public static void purgeDirectory(File directory) throws IOException {
		// Relative paths, missing paths and regular files are each rejected with their own
		// IOException message.
		if (directory.isAbsolute()) {
			if (directory.exists()) {
				if (directory.isDirectory()) {
					// deleteDir removes the contents and then the directory itself, so a directory
					// still present afterwards means something was not deleted; that includes a
					// link path, which deleteDir leaves alone.
					deleteDir(directory);

					if (directory.isDirectory()) {
						throw new IOException("Directory purging failed: " + directory);
					}
				} else {
					throw new IOException("Specified path is a file, not a directory: " + directory);
				}
			} else {
				throw new IOException("Specified directory doesn't exist: " + directory);
			}
		} else {
			throw new IOException("Directory is not an absolute path: " + directory);
		}
	}

	/**
	 * Recursively deletes specified directory's content. If directory points
	 * to a file, then it's deleted silently.
	 * 
	 * @param dir target directory
	 * @throws IOException if unable to remove some subdirectories or files
	 */
	private static void deleteDir(File dir) throws IOException {

		// check if the directory is a symbolic link - if it is, we don't want to follow
		// it to delete the contents, so just return.
		File candir = dir.getCanonicalFile();

		// A path whose canonical form differs from its absolute form, such as a symbolic link or
		// one holding "." or ".." elements, is left alone, so a link's target is never emptied.
		if (!candir.equals(dir.getAbsoluteFile())) {
			return;
		}

		// listFiles gives null when the directory cannot be listed; then only the final delete is
		// tried.
		File[] files = candir.listFiles();

		if (files != null) {
			for (File file : files) {
				// A plain delete is tried first; it fails on a non-empty directory, which is then
				// emptied recursively and deleted at the end of that call. Files that cannot be
				// deleted are skipped silently.
				boolean deleted = file.delete();
				if (!deleted) {
					if (file.isDirectory()) {
						deleteDir(file);
					}
				}
			}
		}

		// The result is ignored; callers detect failure by checking whether the directory still
		// exists.
		dir.delete();
	}
	
	/**
	 * Verifies the string path to be a valid NTFS/UNIX dir name<br>
	 * Note: On Windows systems, the drive letter is removed first and
	 * any backward slashes are substituted by forward slashes.<br>
	 * 
	 * @param path - must be an absolute path 
	 * @throws IllegalArgumentException if the path is not valid NTFS name
	 */
//	CHECKSTYLE:OFF
	public static void verifyFolderPath(String path) {
		// On Windows a leading drive letter with backslash becomes "/" and the remaining
		// backslashes become slashes, e.g. C:\data\x becomes /data/x, so the checks below see one
		// style.
		if (sIsWindows) {
			// namecheck can give false alarms, since restrictions on topmost NTFS dir and full path are different 
			// and, hence, we should not check driver letter here
			path = path.replaceFirst("^[a-zA-Z]:\\\\", "/");
			// convert to slashes only for uniform processing on Windows systems
			path = path.replace("\\", "/"); 
		}

		// Empty paths are rejected, and the 250-character limit counts the converted form.
		if (path == null || path.length() == 0)
			throw new IllegalArgumentException("Non empty folder name required");
		if (path.length() > 250)
			throw new IllegalArgumentException("Folder name is too long: " + path);
		
		// On Windows a double slash is allowed only as the single one at index 0, e.g. //srv/share
		// passes while //srv//share and /a//b fail; on UNIX any occurrence fails.
		if (path.contains("//")) {  // double and more slashes may represent security hole
			if (!sIsWindows || path.lastIndexOf("//") != 0) // on Windows a leading double slash (network share) is allowed
				throw new IllegalArgumentException("Folder name has double slashes: " + path);
		}

		// Only whole "." or ".." elements are refused; names such as a.b or /..x pass.
		if (path.contains(".")) {  // prevent relative path sequences
			if (     path.equals("..")
					|| path.contains("/../") 
					|| path.startsWith("../")
					|| path.endsWith("/..")
					|| path.equals(".")
					|| path.contains("/./") 
					|| path.startsWith("./")
					|| path.endsWith("/.")
					)
				throw new IllegalArgumentException("Folder name relative path sequence: " + path);
		}
		
		if (path.startsWith("~"))
			throw new IllegalArgumentException("Folder name starts with ~: " + path);
		
		// The UNIX character set is used on both platforms; on Windows the backslashes are already
		// gone and the drive colon stripped, but any other colon still fails.
		if (containsInvalidChars(path))
			throw new IllegalArgumentException(String.format("Folder name contains invalid characters (%s): %s", INVALID_CHARACTERS_UNIX, path));
	};

	/**
	 * Validates idf-file path to be mapped to a root path 
	 * (that is defined elsewhere). So, Windows share names
	 * and Unix file sharing paths can be specified as well.
	 * 
	 * Note: On Windows systems, the drive letter is removed first and
	 * any backward slashes are substituted by forward slashes.<br>
	 * 
	 * @param path - idf-record file path to map
	 * @throws IllegalArgumentException if the path is not a valid mapping
	 */
	public static void verifyIdfFileMapping(String path) {
		if (sIsWindows) {
			// namecheck can give false alarms, since restrictions on topmost NTFS dir and full path are different 
			// and, hence, we should not check driver letter here
			path = path.replaceFirst("^[a-zA-Z]:\\\\", "/");
			// convert to slashes only for uniform processing on Windows systems
			path = path.replace("\\", "/"); 
		}

		// Same conversion and checks as verifyFolderPath, except that empty paths and invalid
		// characters are not rejected.
		if (path.length() > 250)
			throw new IllegalArgumentException("Folder name is too long: " + path);
		
		if (path.contains("//")) {  // double and more slashes may represent security hole
			if (!sIsWindows || path.lastIndexOf("//") != 0) // on Windows a leading double slash (network share) is allowed
				throw new IllegalArgumentException("Folder name has double slashes: " + path);
		}

		if (path.contains(".")) {  // prevent relative path sequences
			if (     path.equals("..")
					|| path.contains("/../") 
					|| path.startsWith("../")
					|| path.endsWith("/..")
					|| path.equals(".")
					|| path.contains("/./") 
					|| path.startsWith("./")
					|| path.endsWith("/.")
					)
				throw new IllegalArgumentException("Folder name relative path sequence: " + path);
		}
		
        if (path.startsWith("~"))
        	throw new IllegalArgumentException("Folder name starts with ~: " + path);
	};
	
	/**
	 * Verifies the path to be a valid NTFS/UNIX dir name
	 * @param folder - must be an absolute path name
	 * @throws IllegalArgumentException if the name is not valid NTFS name
	 */
	public static void verifyFolder(File folder) {
		if (folder == null)
			throw new IllegalArgumentException("Non null folder required");
		if (!folder.isAbsolute()) 
			throw new IllegalArgumentException("Folder name is not absolute: " + folder);
		// Only the last name element is checked for a trailing space, since getName returns just
		// that element.
		if (folder.getName().endsWith(" "))
			throw new IllegalArgumentException("Folder ends with spaces: '" + folder + "'");

		// getPath returns the path as constructed, not canonicalized, so the string checks see it
		// as the caller wrote it.
		String path = folder.getPath();
		verifyFolderPath(path);
	}

	/**
	 * Verifies the ldap folder prefix
	 * @param prefix - may not be an absolute path name
	 * @throws IllegalArgumentException if the name is not valid NTFS name
	 */
	public static void verifyLdapHomeFolderPrefix(String prefix) {
		if (prefix == null || prefix.length() == 0)
			throw new IllegalArgumentException("Non empty folder name required");
		
		// Windows accepts a drive-letter path or a UNC path; a prefix beginning with only one
		// backslash is rejected.
		if (sIsWindows) {			
			// Path can be absolute, <Drive>:\<path>, or UNC, \\<path>
			String prefixToValidate;
			if (prefix.startsWith("\\")) {	
				if (!prefix.startsWith("\\\\")) 
					throw new IllegalArgumentException("Prefix define illegal network share.");
				prefixToValidate = prefix.replaceFirst("^\\\\\\\\", "");
			} else prefixToValidate = prefix.replaceFirst("^[a-zA-Z]:\\\\", "");
			
			// After trimming, the prefix is split on backslashes. An empty element from two
			// backslashes in a row is rejected, while String.split drops trailing empty elements,
			// so a trailing backslash passes; "C:\" alone yields one empty element and fails.
			String[] prefixParts = prefixToValidate.trim().split("\\\\");
			for (String prefixPart: prefixParts) {
				if (StringUtil.isNullOrEmpty(prefixPart)) 
					throw new IllegalArgumentException("Prefix define illegal network share.");
				if (StringUtil.containsInvalidChars(prefixPart, INVALID_CHARACTERS_WINDOWS.toCharArray()))
					throw new IllegalArgumentException("Prefix contains invalid characters");
			}
		} else {
			// UNIX-style absolute path
			if (StringUtil.containsInvalidChars(prefix, INVALID_CHARACTERS_UNIX.toCharArray()))
				throw new IllegalArgumentException("Prefix contains invalid characters");
		}
	}

	/**
	 * Validates the UNIX-style file permission mode string.
	 * Note that sticky bits and SetUID are ignored.
	 * 
	 * @param mode in octal form (zero prefix is allowed)
	 * @return true, if correct
	 */
	public static boolean validateMode(String mode){
		Integer number = -1;
		try {
			// Parsed as octal, so digits 8 and 9 and a null string throw NumberFormatException and
			// give false; the range check then limits the value to 0..0777 (511), so "0755" passes
			// while "1777" and "-1" return false.
			number = Integer.parseInt(mode, 8);
			if ((number < 0) || (number > 0777))
				return false;
		} catch (NumberFormatException nfe) { // not a valid number
			return false;
		}
		return true;
	}

	/**
	 * Always checks against the UNIX set, whatever the platform; containsInvalidCharsWindows uses
	 * the Windows set.
	 */
	public static boolean containsInvalidChars(String path) {
		return StringUtil.containsInvalidChars(path, INVALID_CHARACTERS_UNIX.toCharArray());
	}

	public static boolean containsInvalidCharsWindows(String path) {
		return StringUtil.containsInvalidChars(path, INVALID_CHARACTERS_WINDOWS.toCharArray());
	}
	
	/**
	 * Check if {@code child} path is the same or child directory of {@code parent} directory. 
	 * 
	 * @param child The child directory path.
	 * @param parent The parent directory path.
	 * @return true is {@code child} is the same or child directory of {@code parent} directory, false otherwise.
	 * @throws IOException Thrown in case when I/O error occurred during checking.
	 */
	public static boolean isSameOrParentDirectory(File child, File parent) throws IOException {
		// Returns false unless parent is absolute and an existing directory; child need not exist.
		if (parent.isAbsolute() && parent.isDirectory()) {
			return isSameOrParentPath(child, parent);
		}
		return false;
	}

	/**
	 * Check if {@code child} path is same or child directory of parent path.
	 * No specific filesystem objects (symbolic link, etc.) validation.
	 * @param child
	 * @param parent
	 * @return true is {@code child} is the same or child directory of parent path.
	 * @throws IOException
	 */
	public static boolean isSameOrParentPath(File child, File parent) throws IOException {
		// Both paths are canonicalized first, which resolves symbolic links and dot elements. The
		// child is then cut to the parent's length and the two are compared as File objects, which
		// follow the platform's case rules.
		String parentPath = new File(parent.getCanonicalFile(), "/").getPath();
		String childPath = new File(child.getCanonicalFile(), "/").getPath();
		// A child shorter than the parent cannot lie inside it.
		if (childPath.length() < parentPath.length()) {
			return false;
		}
		// Cut same amount of characters
		childPath = childPath.substring(0, parentPath.length());
		return new File(childPath).equals(new File(parentPath));
	}

	/**
	 * Check if {@code child} path is the same or child directory of {@code parent} directory. 
	 * 
	 * @param child The child directory path.
	 * @param parent The parent directory path.
	 * @return true is {@code child} is the same or child directory of {@code parent} directory, false otherwise.
	 * @throws IOException Thrown in case when I/O error occurred during checking.
	 */
	public static boolean isSameOrParentDirectory(Path child, Path parent) throws IOException {
		if (parent.isAbsolute() && Files.isDirectory(parent)) {
			// Path.startsWith compares whole name elements, so /data/x starts with /data but
			// /data2 does not; normalize only removes dot elements and does not resolve links.
			return child.normalize().startsWith(parent.normalize());
		}
		return false;
	}

	/**
	 * Returns the set that matches the platform, the same one containsInvalidChars or
	 * containsInvalidCharsWindows tests against.
	 */
	public static String getClientPathInvalidCharacters() {
		if (sIsWindows) {
			return INVALID_CHARACTERS_WINDOWS;
		}
		return INVALID_CHARACTERS_UNIX;
	}
	
	/**
	 * Verifies if the path/command is Cygwin formatted path.
	 * Always false on non-Windows systems.
	 * 
	 * @param path - must be an absolute path 
	 * @return true if path is Cygwin formatted path
	 */
	public static boolean isCygwinPath(String path) {
		if (sIsWindows && path != null) {
			// Only these three prefixes count; other absolute paths such as /home/x are not
			// treated as Cygwin paths.
			boolean match = path.startsWith("/drives/") || path.startsWith("/cygdrive/") || path.startsWith("/net/");
			if (match) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts Cygwin to Msdos path format. Works only with
	 * specific Cygwin formats, i.e. paths those start with patterns from {@link #isCygwinPath(String)}.
	 * 
	 * @param path The path to be converted.
	 * @return Modified path if original one was Cygwin format path.
	 */
	public static String convertCygwinToMsdosPath(String path) {
		// Convert abstract notation of paths (Cygwin) to MSW-specific notation of paths
		if (sIsWindows){

			// Double quotes are removed first; on non-Windows systems the path is returned
			// unchanged.
			path = path.replaceAll("\"", "");
			
			// /cygdrive/c/tmp/x loses its prefix to give c/tmp/x, the first slash becomes a colon
			// and backslash giving c:\tmp/x, and the final replaceAll yields c:\tmp\x;
			// /net/host/share becomes \\host/share and then \\host\share.
			if (path.startsWith("/drives/") || path.startsWith("/cygdrive/")) {
				path = path.replaceFirst("^/drives/", "");
				path = path.replaceFirst("^/cygdrive/", "");
				path = path.replaceFirst("/", ":\\\\");
			} else if (path.startsWith("/net/")) {
				// Particular conversion case to net paths
				path = path.replaceFirst("/net/", "\\\\\\\\");
			}
			// Convert remaining slashes, if any
			path = path.replaceAll("/", "\\\\");
		}
		return path;
	}
	
	public static Set<PosixFilePermission> modeToPosixFilePermissionsSet(String mode) {
		// A null or blank mode gives an empty set. Otherwise the string is read as a decimal
		// number, so "0755" and "755" both give 755 and then rwxr-xr-x, and non-numeric text
		// throws NumberFormatException.
		if (!StringUtil.isNullOrEmptyTrimmed(mode)) {
			int imode = Integer.valueOf(mode);
			return modeToPosixFilePermissionsSet(imode);
		} 
		return Collections.emptySet();
	}
	
	public static Set<PosixFilePermission> modeToPosixFilePermissionsSet(int mode) {
		// The decimal digits of mode, not its octal value, carry the three triplets: 754 splits
		// into 7, 5, 4 for owner, group and others, while 0754 (492) would split into 4, 9, 2.
		Set<PosixFilePermission> permissionsSet = new HashSet<PosixFilePermission>();
		
		// Set permissions for directory - owner
		int umode = (mode / 100) % 10;
		permissionsSet.addAll(translateMode(umode, PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE));

		// Set permissions for directory - group
		int gmode = (mode / 10) % 10;
		permissionsSet.addAll(translateMode(gmode, PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE));

		// Set permissions for directory - others
		int omode = mode % 10;
		permissionsSet.addAll(translateMode(omode, PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE));
		
		return permissionsSet;
	}
	
	/**
	 * Reads only bits 4, 2 and 1 of a single digit, e.g. 5 gives execute and read; other bits are
	 * ignored.
	 */
	private static Collection<? extends PosixFilePermission> translateMode(int mode, PosixFilePermission read, PosixFilePermission write, PosixFilePermission execute) {
		Collection<PosixFilePermission> permsCollection = new ArrayList<PosixFilePermission>(3);
		// Add execute mode
		if ((mode & 1) != 0) permsCollection.add(execute);
		// Add write mode
		if ((mode & 2) != 0) permsCollection.add(write);
		// Add read mode
		if ((mode & 4) != 0) permsCollection.add(read);
		return permsCollection;
	}
	
	/**
	 * Works on decimal digits like modeToPosixFilePermissionsSet, masking each digit with 6 to
	 * clear its execute bit: 755 becomes 644, and 711 becomes 600.
	 */
	public static int removeExecutePermissions(int permissions) {
		// Set permissions for directory - owner
		int ownPermission = (permissions / 100) % 10;
		// Set permissions for directory - group
		int groupPermission = (permissions / 10) % 10;
		// Set permissions for directory - others
		int allUsersPermission = permissions % 10;
		// Remove execute permissions for owner, group and other
		ownPermission = ownPermission & 6;
		groupPermission = groupPermission & 6;
		allUsersPermission = allUsersPermission & 6;        
		// Change permissions
		return ownPermission * 100 + groupPermission * 10 + allUsersPermission;
	}

	/**
	 * Check if the specified {@link File} is existing directory
	 * and doesn't contain any stuff and can be used for creation there another file.
	 * 
	 * @param directory File that is the destination for creation another file.
	 * @return true if directory is empty.
	 * @throws IOException
	 */
	public static boolean isEmptyDirectory(File directory) throws IOException {
		// Null, missing or non-directory arguments give false rather than an exception; I/O errors
		// while listing propagate.
		if (directory != null && Files.exists(directory.toPath()) && directory.isDirectory()) {
			// try-with-resources closes the stream even when the loop returns early on the first
			// child that counts.
			try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory.toPath())) {
				for (Path child : dirStream) {
					// The internal service directory should be just skipped in
					// directory emptiness verifying.
					if (!ST_FILE_SYSTEM_SERVICE_DIRECTORY.equals(child.getFileName().toString())) {
						// If the directory has any not internal child, then it is not empty
						// and we can stop walking
						return false;
					}
				}
			}
			// Reached when the directory has no children or only the service directory.
			return true;
		}
		return false;
	}
	
	/**
	 * Recursively changes directory file permissions.
	 * 
	 * @param directory - specified directory
	 * @param permissions - new file/directory permissions
	 * @throws IOException - in case of error and root directory permission change fail.
	 */
	public static void changeDirectoryPermissions(File directory, Set<PosixFilePermission> permissions) throws IOException {
		// Relative paths throw; a non-directory, a null permission set or Windows makes the call a
		// silent no-op.
		if (!directory.isAbsolute()) {
			throw new IOException("Directory is not an absolute path: " + directory);
		} else if (directory.isDirectory() && permissions != null && !SystemUtils.isWindows()) {
			// Same stack-and-registry traversal as changeDirectoryOwner, always recursive. The
			// same permission set goes to files and directories alike, and on UNIX a directory
			// without execute permission cannot be traversed.
			Stack<UnixFile> pathsToChown = new Stack<>();
			Set<String> pathsRegistry = new HashSet<>();
			pathsToChown.add(new UnixFile(directory.getAbsolutePath()));
			pathsRegistry.add(directory.getCanonicalPath());
			while (!pathsToChown.isEmpty()) {
				UnixFile path = pathsToChown.pop();
				PosixFileAttributeView fileAttributeView = Files.getFileAttributeView(path.toPath(), 
						PosixFileAttributeView.class);
				// Without POSIX support the entry is only logged, and the traversal goes on.
				if (fileAttributeView != null) {
					fileAttributeView.setPermissions(permissions);
				} else {
					sLogger.warn("POSIX attributes are not supported for path " + path);
				}
				FileRegistryFilter filter = new FileRegistryFilter(pathsRegistry);
				File[] filesAndDirsToChown = path.listFiles(filter);
				pathsRegistry = filter.getPathsRegistry();
				if (filesAndDirsToChown != null) {
					for (File subdir : filesAndDirsToChown) {
						pathsToChown.push(new UnixFile(subdir.getAbsolutePath()));
					}
				}
			}
		}
	}

	/**
	 * Accepts listing entries for the recursive traversals and records the canonical path of each
	 * accepted entry. It works on its own copy of the registry, so the caller must read it back
	 * with getPathsRegistry after each listing to carry the visited set forward.
	 */
	private static class FileRegistryFilter implements FileFilter {
		private final Set<String> mPathsRegistry;
		public FileRegistryFilter(Set<String> pathsRegistry) {
			// Copies the registry so that accept can add to it without changing the caller's set.
			mPathsRegistry = new HashSet<>(pathsRegistry);
		}
		public Set<String> getPathsRegistry() {
			return mPathsRegistry;
		}
		@Override
		public boolean accept(File pathname) {
			boolean shouldAccept = false;
			try {
				// Symbolic links resolve to their target's canonical path, so a link back to a
				// directory already visited is refused.
				String canonicalPath = pathname.getCanonicalPath();
				shouldAccept = pathname.isFile() || (pathname.isDirectory() && !pathname.getName().equals(ST_FILE_SYSTEM_SERVICE_DIRECTORY)) 
						&& !mPathsRegistry.contains(canonicalPath);
				if (shouldAccept){
					mPathsRegistry.add(canonicalPath); // remember visited path so it is not entered twice
				}
			} catch(IOException ioe) {
				// If canonicalization fails, the entry is logged and rejected, so it is neither
				// changed nor descended into.
				sLogger.warn(MessageFormat.format("Could not chown {0}", pathname.getAbsolutePath()), ioe);
			}
			return shouldAccept;
		}
		
	}
}

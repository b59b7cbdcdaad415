/*
 * Exercises FileUtils on a POSIX file system: permission checks against given or effective ids,
 * recursive owner and mode changes, directory creation with owners and modes, emptiness checks and
 * purging, path validation rules and mode conversions, plus InferPath.resolve. Files are made in a
 * TemporaryFolder, given owners and modes through the unix and posix attribute views, and read
 * back with the uid and mode helpers. Failure cases go through assertIOException, or through
 * assertRefused when an IllegalArgumentException is expected.
 */
package com.dalsaro.st.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs as root: the tests set owners and modes of the folders they make.
 */
public class FilesTest
{
	/**
	 * Read and write flags ORed together, so one call demands both.
	 */
	private static final int RW = FileUtils.R_OK | FileUtils.W_OK;

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Test
	public void isAccessibleChecksOwnerGroupAndOthers() throws IOException
	{
		// The file has mode rw-r-----, owner 1234 and group 2345. With true the given ids are
		// used: uid 1234 matches the owner, so read and write pass but execute fails; gid 2345
		// gets only the group's read; ids 1 and 1 fall to others, who have nothing.
		Path file = fileWith("rw-r-----", 1234, 2345);
		assertTrue(FileUtils.isAccessible(file.toFile(), RW, true, 1234, 1, false));
		assertFalse(FileUtils.isAccessible(file.toFile(), FileUtils.X_OK, true, 1234, 1, false));
		assertTrue(FileUtils.isAccessible(file, FileUtils.R_OK, true, 1, 2345, false));
		assertFalse(FileUtils.isAccessible(file, RW, true, 1, 2345, false));
		assertFalse(FileUtils.isAccessible(file.toFile(), FileUtils.R_OK, true, 1, 1, false));
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("---r--rwx"));
		assertTrue(FileUtils.isAccessible(file, RW | FileUtils.X_OK, true, 1, 1, false));
		// With ---r--rwx, ids 1 and 1 get rwx from others, but owner 1234 gets only the empty
		// owner bits. The first matching class decides, with no fallback to others.
		assertFalse(FileUtils.isAccessible(file, FileUtils.R_OK, true, 1234, 1, false));

		// A file that does not exist counts as accessible; a null File or Path never does.
		assertTrue(FileUtils.isAccessible(new File(mTemp.getRoot(), "missing"), RW, true, 1, 1, false));
		assertFalse(FileUtils.isAccessible((File) null, RW, true, 1, 1, false));
		assertFalse(FileUtils.isAccessible((Path) null, RW, true, 1, 1, false));

		// without impersonation the effective ids, root's here, count: root is neither 1234 nor in 2345
		assertTrue(FileUtils.isAccessible(file, RW, false, 1, 1, false));
		// A root-owned r-------- file checked with false: the given ids are ignored and root, as
		// owner, gets only the owner bits, so read passes and write fails.
		Path own = fileWith("r--------", 0, 0);
		assertTrue(FileUtils.isAccessible(own.toFile(), FileUtils.R_OK, false, 1234, 2345, false));
		assertFalse(FileUtils.isAccessible(own, FileUtils.W_OK, false, 1234, 2345, false));
	}

	@Test
	public void isAccessibleChecksSecondaryGroups() throws IOException
	{
		// a group of /etc/group with a member that /etc/passwd knows
		String[] group = null;
		long uid = -1;
		// Finds the first /etc/group entry whose member list names a user of /etc/passwd, and
		// keeps that user's uid.
		for (String line : Files.readAllLines(Paths.get("/etc/group")))
		{
			// The -1 limit keeps a trailing empty member field, so an entry with no members still
			// has four fields.
			String[] fields = line.split(":", -1);
			for (String passwd : Files.readAllLines(Paths.get("/etc/passwd")))
			{
				String[] user = passwd.split(":");
				if (group == null && fields.length > 3 && Arrays.asList(fields[3].split(",")).contains(user[0]))
				{
					group = fields;
					uid = Long.parseLong(user[2]);
				}
			}
		}
		// Skips rather than fails where no group lists members.
		Assume.assumeTrue("no group here has a member", group != null);
		// The file has owner 4321, the found group, and mode ---r-----. The user is checked with
		// primary gid 4321, so read can only come from the secondary membership that the check
		// looks up, and write stays refused.
		Path file = fileWith("---r-----", 4321, Integer.parseInt(group[2]));
		assertTrue(FileUtils.isAccessible(file, FileUtils.R_OK, true, uid, 4321, false));
		assertFalse(FileUtils.isAccessible(file, FileUtils.W_OK, true, uid, 4321, false));
	}

	@Test
	public void changeDirectoryOwner() throws IOException
	{
		// The tree holds a subdirectory with a file, the service directory, and a link from sub
		// back to dir. That link forms a cycle the recursive change must not follow endlessly.
		Path dir = mTemp.newFolder("tree").toPath();
		Path sub = Files.createDirectories(dir.resolve("sub"));
		Path file = Files.createFile(sub.resolve("file"));
		Path stfs = Files.createDirectories(dir.resolve(FileUtils.ST_FILE_SYSTEM_SERVICE_DIRECTORY));
		Files.createSymbolicLink(sub.resolve("loop"), dir);

		// NONE leaves the owner as created, root's 0.
		FileUtils.changeDirectoryOwner(dir.toFile(), 1234, 2345, "NONE");
		assertEquals(0, uid(dir));
		// NONRECURSIVE sets owner and group on dir alone; sub keeps uid 0.
		FileUtils.changeDirectoryOwner(dir.toFile(), 1234, 2345, "NONRECURSIVE");
		assertEquals(1234, uid(dir));
		assertEquals(2345, Files.getAttribute(dir, "unix:gid"));
		assertEquals(0, uid(sub));
		// RECURSIVE reaches sub and its file but leaves the service directory alone.
		FileUtils.changeDirectoryOwner(dir.toFile(), 1235, 2345, "RECURSIVE");
		assertEquals(1235, uid(dir));
		assertEquals(1235, uid(sub));
		assertEquals(1235, uid(file));
		assertEquals(0, uid(stfs));

		// A relative path, a missing directory or a regular file each raise IOException.
		assertIOException(() -> FileUtils.changeDirectoryOwner(new File("relative"), 1, 1, "RECURSIVE"));
		assertIOException(() -> FileUtils.changeDirectoryOwner(dir.resolve("missing").toFile(), 1, 1, "RECURSIVE"));
		assertIOException(() -> FileUtils.changeDirectoryOwner(file.toFile(), 1, 1, "RECURSIVE"));
	}

	@Test
	public void createDirectoryWithOwnersAndModes() throws IOException
	{
		Path root = mTemp.getRoot().toPath();
		Path byNumber = root.resolve("a/b");
		// Owner and group are given as numeric text, and 027 is used as a mask: 0777 with 027
		// cleared is 0750, rwxr-x---. The parent a, created on the way, gets the same owner, group
		// and mode.
		FileUtils.createDirectory(byNumber, "1234", "2345", "027");
		for (Path p : new Path[] { root.resolve("a"), byNumber })
		{
			assertEquals(1234, uid(p));
			assertEquals(2345, Files.getAttribute(p, "unix:gid"));
			assertEquals("rwxr-x---", mode(p));
		}
		UserPrincipalLookupService names = root.getFileSystem().getUserPrincipalLookupService();
		Path byName = root.resolve("c/d");
		// User and group are given by name and the permission set is applied as it is, again to
		// the created parent c as well.
		FileUtils.createDirectory(byName, "nobody", "nogroup", PosixFilePermissions.fromString("rwx--x--x"));
		assertEquals(names.lookupPrincipalByName("nobody"), Files.getOwner(byName));
		assertEquals("rwx--x--x", mode(root.resolve("c")));
		// An unknown user name does not stop the creation, and the named group is still applied.
		FileUtils.createDirectory(root.resolve("o/p"), "no-such-user", "nogroup");
		assertEquals("nogroup", Files.getAttribute(root.resolve("o/p"), "posix:group").toString());
		FileUtils.createDirectory(root.resolve("e/f").toFile(), 1234, 2345, "unused");
		assertEquals(1234, uid(root.resolve("e/f")));
		// A UserPrincipal with no group; mask 022 gives rwxr-xr-x.
		FileUtils.createDirectory(root.resolve("g"), names.lookupPrincipalByName("nobody"), null, "022");
		assertEquals("rwxr-xr-x", mode(root.resolve("g")));

		// Mode-only forms: the mask and the set work as above, with the set reaching the parent j
		// too. With no mode, the directory is just created.
		FileUtils.createDirectory(root.resolve("h/i"), "022");
		assertEquals("rwxr-xr-x", mode(root.resolve("h/i")));
		FileUtils.createDirectory(root.resolve("j/k"), PosixFilePermissions.fromString("rwx------"));
		assertEquals("rwx------", mode(root.resolve("j")));
		FileUtils.createDirectory(root.resolve("j/k/l"));
		assertTrue(Files.isDirectory(root.resolve("j/k/l")));

		// An existing regular file or a relative path raises IOException in both the plain and the
		// owner forms.
		Path file = Files.createFile(root.resolve("file"));
		assertIOException(() -> FileUtils.createDirectory(file));
		assertIOException(() -> FileUtils.createDirectory(file, "1", "1"));
		assertIOException(() -> FileUtils.createDirectory(Paths.get("relative")));
		assertIOException(() -> FileUtils.createDirectory(Paths.get("relative"), "1", "1"));

		// The root's mode is read first to show that the everyone form sets rwxrwxrwx only on the
		// directories it creates, m and n.
		String rootMode = mode(root);
		File everyone = new File(mTemp.getRoot(), "m/n");
		FileUtils.createDirectoryWithEveryonePermission(everyone);
		assertEquals("rwxrwxrwx", mode(everyone.toPath()));
		assertEquals("rwxrwxrwx", mode(root.resolve("m")));
		assertEquals(rootMode, mode(root));
		assertIOException(() -> FileUtils.createDirectoryWithEveryonePermission(file.toFile()));
	}

	@Test
	public void purgeChangePermissionsAndEmptiness() throws IOException
	{
		Path outside = mTemp.newFolder("outside").toPath();
		Path kept = Files.createFile(outside.resolve("kept"));
		Path dir = mTemp.newFolder("dir").toPath();
		// A directory holding only the service directory still counts as empty. A real
		// subdirectory makes it non-empty, and a missing directory is not empty.
		Files.createDirectories(dir.resolve(FileUtils.ST_FILE_SYSTEM_SERVICE_DIRECTORY));
		assertTrue(FileUtils.isEmptyDirectory(dir.toFile()));
		Path sub = Files.createDirectories(dir.resolve("sub"));
		assertFalse(FileUtils.isEmptyDirectory(dir.toFile()));
		assertTrue(FileUtils.isEmptyDirectory(sub.toFile()));
		assertFalse(FileUtils.isEmptyDirectory(dir.resolve("missing").toFile()));
		Files.createFile(sub.resolve("file"));
		// The link points at a directory outside the tree, which purge must not empty.
		Files.createSymbolicLink(sub.resolve("link"), outside);

		// The set goes onto the directory and onto the files in it as given, execute bits
		// included; a relative path raises IOException even with a null set.
		FileUtils.changeDirectoryPermissions(dir.toFile(), PosixFilePermissions.fromString("rwxr-x---"));
		assertEquals("rwxr-x---", mode(dir));
		assertEquals("rwxr-x---", mode(sub.resolve("file")));
		assertIOException(() -> FileUtils.changeDirectoryPermissions(new File("relative"), null));

		// A symbolic link as the top directory is refused rather than purged.
		Path link = Files.createSymbolicLink(mTemp.getRoot().toPath().resolve("link"), outside);
		assertIOException(() -> FileUtils.purgeDirectory(link.toFile()));
		// Purging removes the whole tree, link included, yet the file behind the link survives, so
		// the link is not followed.
		FileUtils.purgeDirectory(dir.toFile());
		assertFalse(Files.exists(dir));
		assertTrue(Files.exists(kept));
		// A directory already gone, a regular file and a relative path each raise IOException.
		assertIOException(() -> FileUtils.purgeDirectory(dir.toFile()));
		assertIOException(() -> FileUtils.purgeDirectory(kept.toFile()));
		assertIOException(() -> FileUtils.purgeDirectory(new File("relative")));
	}

	@Test
	public void folderPathRules()
	{
		// One slash and 250 letters make 251 characters, longer than the check allows.
		String tooLong = "/" + String.join("", java.util.Collections.nCopies(250, "a"));
		// Each bad path breaks one rule: it is empty, too long, has an empty segment, has a . or
		// .. segment anywhere, is relative, or starts with a tilde.
		List<String> bad = Arrays.asList("", tooLong, "/a//b", "/a/./b", "/a/../b", "../a", "/a/..", ".", "./a",
			"/a/.", "~user/a");
		for (String path : bad)
		{
			assertRefused(() -> FileUtils.verifyFolderPath(path));
			// The empty path is tried only with verifyFolderPath.
			if (!path.isEmpty())
				assertRefused(() -> FileUtils.verifyIdfFileMapping(path));
		}
		// Dots inside names are allowed; only whole . and .. segments are refused.
		FileUtils.verifyFolderPath("/home/a.b/c..d");
		// A colon is refused in a folder path but accepted in an IDF file mapping.
		assertRefused(() -> FileUtils.verifyFolderPath("/a:b"));
		FileUtils.verifyIdfFileMapping("/a:b");
		// verifyFolder refuses null, relative paths, a trailing space and .. segments.
		FileUtils.verifyFolder(new File("/home/user"));
		assertRefused(() -> FileUtils.verifyFolder(null));
		assertRefused(() -> FileUtils.verifyFolder(new File("home")));
		assertRefused(() -> FileUtils.verifyFolder(new File("/home/user ")));
		assertRefused(() -> FileUtils.verifyFolder(new File("/home/../user")));
		// A prefix must be non-empty and free of characters such as ?.
		FileUtils.verifyLdapHomeFolderPrefix("/home/ldap");
		assertRefused(() -> FileUtils.verifyLdapHomeFolderPrefix(""));
		assertRefused(() -> FileUtils.verifyLdapHomeFolderPrefix("/home/a?b"));

		// validateMode takes octal text up to 0777, with an optional leading zero. 1000 is above
		// that, 8 is no octal digit, and signs or letters fail.
		assertTrue(FileUtils.validateMode("755"));
		assertTrue(FileUtils.validateMode("0777"));
		assertFalse(FileUtils.validateMode("1000"));
		assertFalse(FileUtils.validateMode("8"));
		assertFalse(FileUtils.validateMode("-1"));
		assertFalse(FileUtils.validateMode("rwx"));
		// containsInvalidChars allows / but not *, while the Windows check refuses / and allows a
		// backslash.
		assertTrue(FileUtils.containsInvalidChars("a*b"));
		assertFalse(FileUtils.containsInvalidChars("a/b"));
		assertTrue(FileUtils.containsInvalidCharsWindows("a/b"));
		assertFalse(FileUtils.containsInvalidCharsWindows("a\\b"));
		assertEquals("\\:*?\"<>|", FileUtils.getClientPathInvalidCharacters());
	}

	@Test
	public void parentsModesAndPermissions() throws IOException
	{
		File parent = mTemp.newFolder("x");
		File sibling = mTemp.newFolder("xy");
		// The first argument is the candidate and the second the parent; a directory counts as its
		// own parent.
		assertTrue(FileUtils.isSameOrParentDirectory(parent, parent));
		// a/../b is normalized to x/b, which is under x.
		assertTrue(FileUtils.isSameOrParentDirectory(new File(parent, "a/../b"), parent));
		// xy shares the prefix x but is a sibling, so whole path segments are compared.
		assertFalse(FileUtils.isSameOrParentDirectory(sibling, parent));
		// A parent that does not exist fails the directory check. isSameOrParentPath, by contrast,
		// accepts a missing child such as missing/b.
		assertFalse(FileUtils.isSameOrParentDirectory(parent, new File(parent, "missing")));
		assertFalse(FileUtils.isSameOrParentPath(parent, new File(parent, "a")));
		assertTrue(FileUtils.isSameOrParentPath(new File(parent, "missing/b"), parent));
		assertTrue(FileUtils.isSameOrParentDirectory(parent.toPath().resolve("a"), parent.toPath()));
		assertFalse(FileUtils.isSameOrParentDirectory(sibling.toPath(), parent.toPath()));
		// ../xy from x resolves to the sibling and is refused; a relative parent is refused too.
		assertFalse(FileUtils.isSameOrParentDirectory(parent.toPath().resolve("../xy"), parent.toPath()));
		assertFalse(FileUtils.isSameOrParentDirectory(parent.toPath(), Paths.get("relative")));

		// The digits are read as octal whether given as text or int: 754 gives rwxr-xr--, and 210
		// gives -w- for 2, --x for 1 and nothing for 0.
		assertEquals(PosixFilePermissions.fromString("rwxr-xr--"), FileUtils.modeToPosixFilePermissionsSet("754"));
		assertEquals(PosixFilePermissions.fromString("-w---x---"), FileUtils.modeToPosixFilePermissionsSet(210));
		// Blank text yields an empty set.
		assertTrue(FileUtils.modeToPosixFilePermissionsSet(" ").isEmpty());
		// Each digit loses its execute bit: 7 becomes 6, 5 becomes 4, 3 becomes 2 and 1 becomes 0.
		// So 755 becomes 644 and 731 becomes 620.
		assertEquals(644, FileUtils.removeExecutePermissions(755));
		assertEquals(620, FileUtils.removeExecutePermissions(731));
	}

	@Test
	public void inferPathResolves()
	{
		// Relative paths resolve against the base and are normalized: ../../foo from
		// /path/to/user/home climbs two levels to /path/to/foo.
		assertEquals("/path/to/foo", InferPath.resolve("../../foo", "/path/to/user/home"));
		assertEquals("/x/a/b", InferPath.resolve("a//b/./c/..", "/x"));
		// An absolute path ignores the base, and .. above the root stays at /.
		assertEquals("/y", InferPath.resolve("/x/../y/.", null));
		assertEquals("/", InferPath.resolve("/../..", null));
		// An empty path yields the base itself.
		assertEquals("/x", InferPath.resolve("", "/x"));
		// A relative path with a null, relative or empty base yields null, as does a null path.
		assertNull(InferPath.resolve("a", null));
		assertNull(InferPath.resolve("a", "relative"));
		assertNull(InferPath.resolve("a", ""));
		// A trailing slash on the base is ignored, so .. from /a/b/ gives /a.
		assertEquals("/a", InferPath.resolve("..", "/a/b/"));
		assertNull(InferPath.resolve(null, "/x"));

		// main prints three resolved paths, one per line; \R splits on any line break.
		assertEquals(Arrays.asList("/path/to/foo", "/path/bar", "/bar"),
			Arrays.asList(SystemHelpersTest.printedBy(() -> InferPath.main(new String[0])).split("\\R")));
	}

	/**
	 * Sets the mode, then the owner and group by number through the unix view; handing a file to
	 * arbitrary ids needs root.
	 */
	private Path fileWith(String aMode, int aUid, int aGid) throws IOException
	{
		Path file = mTemp.newFile().toPath();
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(aMode));
		Files.setAttribute(file, "unix:uid", aUid);
		Files.setAttribute(file, "unix:gid", aGid);
		return file;
	}

	private static int uid(Path aPath) throws IOException
	{
		// The unix view reports uid as an Integer.
		return (Integer) Files.getAttribute(aPath, "unix:uid");
	}

	private static String mode(Path aPath) throws IOException
	{
		// Gives the nine-letter form, such as rwxr-x---.
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(aPath));
	}

	/**
	 * Runnable cannot throw IOException, so calls expected to fail are wrapped in this.
	 */
	interface IOCall
	{
		void run() throws IOException;
	}

	/**
	 * Success means an IOException was thrown. fail's AssertionError is not caught, so it fails
	 * the test.
	 */
	private static void assertIOException(IOCall aCall)
	{
		try
		{
			aCall.run();
			fail("no IOException");
		}
		catch (IOException expected)
		{
		}
	}

	/**
	 * Expects IllegalArgumentException through SecretsTest's shared helper.
	 */
	private static void assertRefused(Runnable aCall)
	{
		SecretsTest.assertRefused(IllegalArgumentException.class, "", aCall);
	}
}

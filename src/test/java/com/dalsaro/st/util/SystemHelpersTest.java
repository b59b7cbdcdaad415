package com.dalsaro.st.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalsaro.io.SubstitutionMapEntry;
import com.dalsaro.st.util.expressions.DayOffsetExpressionFunction;
import com.dalsaro.st.util.expressions.ExpressionFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import junit.framework.TestSuite;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemHelpersTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Test
	public void commandExecuterRunsCommands() throws Exception
	{
		File dir = mTemp.getRoot();
		Process process = CommandExecuter.exec(new String[] { "sh", "-c", "echo $GREETING; pwd" },
			new String[] { "GREETING=hello" }, dir);
		assertEquals("hello\n" + dir.getCanonicalPath() + "\n", output(process));
		CommandExecuter.setMinimumSwapSpace(0);
		try
		{
			assertEquals(dir.getCanonicalPath() + "\n", output(CommandExecuter.exec("pwd", null, dir)));
		}
		finally
		{
			CommandExecuter.setMinimumSwapSpace(-1);
		}
	}

	@Test
	public void commandExecuterWaitsForSwapThenRefuses() throws Exception
	{
		CommandExecuter.setMinimumSwapSpace(Long.MAX_VALUE);
		try
		{
			CommandExecuter.exec("true", null, null);
			fail("ran without the swap");
		}
		catch (IOException e)
		{
			assertEquals("Minimum free swap not available.", e.getMessage());
		}
		finally
		{
			CommandExecuter.setMinimumSwapSpace(-1);
		}
	}

	@Test
	public void runFilesMarkImportsAndExports() throws IOException
	{
		String home = System.getProperty("FILEDRIVEHOME");
		Path tmp = Files.createDirectories(Paths.get(home, "var/tmp"));
		SystemConfigExportImporRunUtil.setIsImportRunning();
		assertTrue(SystemConfigExportImporRunUtil.isImportRunning());
		assertFalse(SystemConfigExportImporRunUtil.isExportRunning());
		SystemConfigExportImporRunUtil.removeImportIsRunning();
		assertFalse(SystemConfigExportImporRunUtil.isImportRunning());

		SystemConfigExportImporRunUtil.setIsExportRunning();
		assertTrue(SystemConfigExportImporRunUtil.isExportRunning());
		SystemConfigExportImporRunUtil.removeExportIsRunning();
		assertFalse(SystemConfigExportImporRunUtil.isExportRunning());

		Files.write(tmp.resolve("ImpRunFile"), "/another/install\n".getBytes(StandardCharsets.US_ASCII));
		assertFalse(SystemConfigExportImporRunUtil.isImportRunning());
		SystemConfigExportImporRunUtil.removeImportIsRunning();
	}

	@Test
	public void packageLoaderFindsImplementations() throws IOException
	{
		// in a folder of classes
		List found = PackageLoader.objectsOfType(ExpressionFunction.class);
		assertEquals(1, found.size());
		assertTrue(found.get(0) instanceof DayOffsetExpressionFunction);
		// in a jar: junit's TestSuite, leaving out the interface itself and the abstract TestCase
		found = PackageLoader.objectsOfType(junit.framework.Test.class);
		assertEquals(1, found.size());
		assertTrue(found.get(0) instanceof TestSuite);
		assertNull(PackageLoader.objectsOfType(SubstitutionMapEntry.class));
		assertFalse(printedBy(() -> PackageLoader.main(new String[0])).contains("Exception"));
	}

	@Test
	public void runAntTaskRunsATarget() throws IOException
	{
		File dir = mTemp.getRoot();
		Files.write(new File(dir, "build.xml").toPath(), ("<project name='p'>"
			+ "<target name='write'><echo file='${out}' message='${greeting}'/></target>"
			+ "<target name='other'><echo file='${out}' message='other'/></target></project>").getBytes(StandardCharsets.UTF_8));
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("out", "out.txt");
		properties.put("greeting", "hello from ant");
		new RunAntTask(dir.getPath(), "build.xml", "write", properties).doTask();
		assertEquals("hello from ant", new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void networkUtils()
	{
		assertTrue(NetworkUtils.isValidIPAddress("127.0.0.1"));
		assertFalse(NetworkUtils.isValidIPAddress("127.0.1"));
		assertFalse(NetworkUtils.isValidIPAddress("::1"));
		assertEquals("127.0.0.1", NetworkUtils.getIPAddressFromNameService("localhost"));
		assertNull(NetworkUtils.getIPAddressFromNameService("no-such-host.invalid"));
		assertFalse(NetworkUtils.getLocalHostName().isEmpty());
		assertFalse(NetworkUtils.getAllIPAddress().isEmpty());
		assertTrue(NetworkUtils.getAllIPAddressAndHostnames().contains("127.0.0.1"));
		assertFalse(NetworkUtils.getNonLocalIPAddressAndHostnames().contains("127.0.0.1"));
	}

	@Test
	public void auditInformationBelongsToItsThread() throws InterruptedException
	{
		AuditInformationProvider.setUserName("admin");
		AuditInformationProvider.setRemoteAddress("127.0.0.1");
		AuditInformationProvider.setComment("restore");
		StringBuilder agent = new StringBuilder();
		while (agent.length() < 250)
			agent.append("agent ");
		AuditInformationProvider.setUserAgent(agent.toString());
		final List<String> seen = new ArrayList<String>();
		Thread other = new Thread(() -> {
			seen.add(AuditInformationProvider.getUserName());
			seen.add(AuditInformationProvider.getUserAgent());
		});
		other.start();
		other.join();
		assertEquals(2, seen.size());
		assertNull(seen.get(0));
		assertNull(seen.get(1));
		assertEquals("admin", AuditInformationProvider.getUserName());
		assertEquals("127.0.0.1", AuditInformationProvider.getRemoteAddress());
		assertEquals("restore", AuditInformationProvider.getComment());
		assertEquals(agent.substring(0, 200), AuditInformationProvider.getUserAgent());
		AuditInformationProvider.setUserAgent("short");
		assertEquals("short", AuditInformationProvider.getUserAgent());
	}

	@Test
	public void performanceMonitorLogsLongSpans() throws InterruptedException
	{
		final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		Logger logger = Logger.getLogger(PerformanceMonitor.class);
		AppenderSkeleton appender = new AppenderSkeleton()
		{
			protected void append(LoggingEvent aEvent)
			{
				events.add(aEvent);
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		};
		logger.addAppender(appender);
		try
		{
			PerformanceMonitor monitor = new PerformanceMonitor("slow transfer", 100);
			monitor.start();
			monitor.stop();
			assertTrue(events.isEmpty());
			monitor.start();
			Thread.sleep(120);
			monitor.stop();
			assertEquals(1, events.size());
			assertEquals(Level.INFO, events.get(0).getLevel());
			assertTrue(events.get(0).getRenderedMessage().matches("slow transfer \\[duration was \\d+ milliseconds\\]"));
			new PerformanceMonitor("never started", 100).stop();
			assertEquals(Level.WARN, events.get(1).getLevel());
		}
		finally
		{
			logger.removeAppender(appender);
		}
	}

	private static String output(Process aProcess) throws InterruptedException
	{
		try (Scanner scanner = new Scanner(aProcess.getInputStream(), "UTF-8").useDelimiter("\\A"))
		{
			String text = scanner.hasNext() ? scanner.next() : "";
			assertEquals(0, aProcess.waitFor());
			return text;
		}
	}

	static String printedBy(Runnable aCall)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			aCall.run();
		}
		finally
		{
			System.setOut(out);
		}
		return new String(printed.toByteArray());
	}
}

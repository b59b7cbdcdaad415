/*
 * Records whether a system configuration export or import is in progress by means of marker files
 * under the install directory. Callers are expected to call setIs...Running before the operation
 * and remove...IsRunning after it. The marker file holds the install directory path. isRunning
 * returns true only when the file exists and its first line matches that path exactly, so a marker
 * written from a different install directory is not counted.
 */
package com.dalsaro.st.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utility class for checking if an import or export of System Configuration is running
 */
public final class SystemConfigExportImporRunUtil
{
	// Files use to check if Export and Import is running.
	private static final String sRunningFileImport = "var/tmp/ImpRunFile";
	/**
	 * Both marker paths are relative and are appended to INSTALL_DIRECTORY with the platform
	 * separator.
	 */
	private static final String sRunningFileExport = "var/tmp/ExpRunFile";
	
	/**
	 * This is evaluated once at class load. It is used both to locate the markers and as their
	 * content.
	 */
	private static final String INSTALL_DIRECTORY = CommonUtils.getInstallDirectory();
	
	// No object for this class
	private SystemConfigExportImporRunUtil()
	{
	}
	
	/**
	 * is there already a export running
	 * @return True if there is an export running
	 * @throws IOException
	 */
	public static boolean isExportRunning() throws IOException
	{
		return isRunning(sRunningFileExport);
	}
	/**
	 * is there already a import running
	 * @return True if there is an import running
	 * @throws IOException
	 */
	public static boolean isImportRunning() throws IOException
	{
		return isRunning(sRunningFileImport);
	}
	/**
	 * set is running state for export
	 * @throws IOException
	 */
	public static void setIsExportRunning() throws IOException
	{
		setIsRunning(sRunningFileExport);
	}
	
	/**
	 * set is running state for import
	 * @throws IOException
	 */
	public static void setIsImportRunning() throws IOException
	{
		setIsRunning(sRunningFileImport);
	}
	
	/**
	 * Remove the is running state for export
	 */
	public static void removeExportIsRunning()
	{
		removeIsRunning(sRunningFileExport);
	}
	
	/**
	 * Remove the is running state for import
	 */
	public static void removeImportIsRunning()
	{
		removeIsRunning(sRunningFileImport);
	}
	
	/**
	 * checks if the specified run file exists and its first line is the install directory
	 * 
	 * @param sRunningFile relative path of the run file
	 * @return true if there is already an instance of the specified running
	 * @throws IOException
	 */
	private static boolean isRunning(String sRunningFile) throws IOException
	{
		File runFile = new File(INSTALL_DIRECTORY + File.separator + sRunningFile);
		if (runFile.isFile())
		{
			BufferedReader br = new BufferedReader(new FileReader(runFile));
			try
			{
				String line = br.readLine();
				// setIsRunning writes no line terminator, so readLine returns the whole file,
				// which must equal the path exactly.
				if (line != null && line.equals(INSTALL_DIRECTORY))
					return true;
			}
			finally
			{
				br.close();
			}
		}
		
		return false;
	}
	
	/**
	 * creates a is active file for the specified running
	 * @param sFileRunning relative path of the run file
	 * @throws IOException
	 */
	private static void setIsRunning(String sFileRunning) throws IOException
	{
		// Creates the marker or truncates an existing one. The var/tmp directory must already
		// exist, or an IOException is thrown.
		FileOutputStream fos = new FileOutputStream(INSTALL_DIRECTORY + File.separator + sFileRunning);
		try
		{
			// The path is encoded with the platform default charset, and isRunning reads it back
			// with FileReader.
			fos.write(INSTALL_DIRECTORY.getBytes());
			fos.flush();
		}
		finally
		{
			fos.close();
		}
	}
	
	private static void removeIsRunning(String sFileRunning)
	{
		File runFile = new File(INSTALL_DIRECTORY + File.separator + sFileRunning);
		// Removing a marker that does not exist does nothing.
		if (runFile.isFile())
		{
			runFile.delete();
		}
	}
}

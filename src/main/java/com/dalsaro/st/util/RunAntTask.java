/*
 * Runs a target of another Ant build file from code, reusing Ant's own ant task. The constructor
 * gives the task a fresh initialised Project and stores the settings, and doTask applies
 * directory, build file, target and properties before executing.
 */
package com.dalsaro.st.util;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Ant;
import org.apache.tools.ant.taskdefs.Property;

public class RunAntTask
	extends Ant
{
	private String			m_dir;
	private String			m_antFile;
	private String			m_target;
	private HashMap			m_props;
	
	public RunAntTask(String directory, String antFile, String target, HashMap properties)
	{
		super();
		m_dir = directory;
		m_antFile = antFile;
		m_target = target;
		m_props = properties;
		Project project = new Project();
		// The project must be set before init in doTask, which relies on it.
		setProject(project);
		getProject().init();
		setTaskType("ant");
	    setTaskName("ant");
	}
	
	public void doTask()
	{
		Property	p;
		
		init();
		
		setDir(new File(m_dir));
		setAntfile(m_antFile);
		setTarget(m_target);
		// Every key and value must be a String, otherwise the casts below throw
		// ClassCastException; a null map fails here.
		Set propertyNames = m_props.keySet();
		for (Iterator i=propertyNames.iterator();i.hasNext();)
		{
			String propertyName = (String) i.next();
			p = createProperty();
			p.setName(propertyName);
			p.setValue((String) m_props.get(propertyName));
		}

		execute();
	}
}

/*
 * Constants that build the version string, for example "7.1 build 35", and the java.io.tmpdir
 * directory that holds the images.
 */
package eu.almevik.morena;

import java.io.File;

public interface Version
{
	String VERSION_MAJOR = "7";
	String VERSION_MINOR = "1";
	String VERSION_BUILD = "35";
	
	String VERSION = VERSION_MAJOR+"."+VERSION_MINOR+" build "+VERSION_BUILD;
	
	String BUILD_DATE = "05/10/2020";
	String BUILD_TIME = "01:06:48";
	
	public final static File TMP_DIR = new File(System.getProperty("java.io.tmpdir"));
}

/*
 * Accepts files whose name contains the given text anywhere, ignoring case. An empty name accepts
 * every file.
 */
package com.zentarel.dental.data;

import java.io.File;
import java.io.FilenameFilter;

public class NameFilter implements FilenameFilter {
	String name ="";
	
	public NameFilter(String name) {
		this.name = name;
	}
	
	@Override
	public boolean accept(File dir, String filename) {
		
		return filename.toLowerCase().indexOf(name.toLowerCase()) > -1;
		
	}

	


}

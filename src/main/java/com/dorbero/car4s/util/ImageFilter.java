/*
 * Accepts file names ending in ".jpg" or ".png" in any letter case, for use with File.list or
 * listFiles; the directory argument is ignored.
 */
package com.dorbero.car4s.util;

import java.io.File;
import java.io.FilenameFilter;

public class ImageFilter implements FilenameFilter {


	  public boolean isJpg(String filename)
	   {
	    // "PHOTO.JPG" passes, while "x.jpeg" does not.
	    if ( filename.toLowerCase().endsWith(".jpg") )
	     return true;
	    else
	     return false;
	   }

	  public boolean isPng(String filename){
		  if ( filename.toLowerCase().endsWith(".png") )
			     return true;
			    else
			     return false; 
	  }
	  public boolean accept(File dir, String filename)
	   {
	    if ( this.isJpg(filename) ) {
	     return true;
	    } else if ( this.isPng(filename) ) {
	     return true;
	    }


	    return false;
	   }

	 
	
}

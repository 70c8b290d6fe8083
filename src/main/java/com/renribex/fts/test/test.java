/*
 * Prints a Windows-style local path and a relative remote path before and after replacing every
 * backslash with a forward slash, showing the conversion used for client paths in the directory
 * request sender.
 */
package com.renribex.fts.test;

public class test {

	public static void main(String[] args) {
		
        String localFileName="D:\\temp\\test\\sdk文件夹aFile.txt";
        String remoteFileName="dirTest\\sdk文件夹aFile.txt";
        
        
        System.out.println(localFileName); 
        System.out.println(remoteFileName);
        System.out.println("==================");
        
        
        localFileName = localFileName.replaceAll("\\\\", "/");
        remoteFileName = remoteFileName.replaceAll("\\\\", "/");
        
        System.out.println(localFileName); 
        System.out.println(remoteFileName);

	}

}

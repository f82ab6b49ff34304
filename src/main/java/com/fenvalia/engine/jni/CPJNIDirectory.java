/*
 * Emulates opendir and readdir over the bundled assets. opendir saves a listing of one asset
 * folder under a new integer handle, and readdir returns one name from that listing per call until
 * it returns null. rewinddir restarts the walk, and closedir drops the handle.
 */
package com.fenvalia.engine.jni;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CPJNIDirectory {
	
	private final class dirent
	{
		String[] contents;
		int position;
	}
	
	@SuppressLint("UseSparseArrays")
	private final Map<Integer, dirent> openDirectories = Collections.synchronizedMap(new HashMap<Integer, dirent>());
	private final AssetManager assetManager;
	
	int nextItem;
	
	public CPJNIDirectory(AssetManager inAssetManager) {
		assetManager = inAssetManager;
		nextItem = 0;
	}
	
	/**
	 * Removes the handle; later readdir or rewinddir calls need a handle that opendir returned and
	 * that is still open.
	 */
	void closedir(int directoryID)
	{
		openDirectories.remove(directoryID);
	}
	
	int opendir(String file)
	{
		try
		{
			dirent tempDir = new dirent();
			// "." is mapped to the empty path, which AssetManager.list treats as the asset root.
			if (file.equals("."))
				file = "";
				
			tempDir.contents = assetManager.list(file);
			tempDir.position = 0;
			
			// The counter is incremented before use, so the first handle is 1 and -1 can mean
			// failure.
			nextItem++;
			openDirectories.put(nextItem, tempDir);
			return nextItem;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	String readdir(int directoryID)
	{
		dirent directory = openDirectories.get(directoryID);
		
		// Returns null once every name has been given out; position stays at the end until
		// rewinddir.
		if (directory.position >= directory.contents.length)
			return null;
		
		String currentContent = directory.contents[directory.position];
		directory.position++;
		return currentContent;
	}
	
	void rewinddir(int directoryID)
	{
		dirent directory = openDirectories.get(directoryID);
		directory.position = 0;
	}
}

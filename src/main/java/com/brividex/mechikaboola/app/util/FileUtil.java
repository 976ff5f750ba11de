/*
 * File helpers on external storage: the app folder tree, asset copying, file search, deletion, zip
 * extraction, and saving objects as Base64 text. Each get...Dir getter builds its path under
 * getAppDir and creates it on demand, so callers never need to create directories first. saveModel
 * and loadModel chain objectToString with saveStringData, and loadStringData with stringToObject,
 * so a file written by one is read back by the other. Most methods print or swallow I/O errors
 * instead of throwing.
 */
package com.brividex.mechikaboola.app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.webkit.MimeTypeMap;

import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.AppConsts;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

	/**
	 * Regular expressions for the expr argument of searchFiles, which uses String.matches, so the
	 * whole file name must match.
	 */
	public static final String SEARCH_EXT_PNG = ".*..png";
	public static final String SEARCH_EXT_MP4 = ".*..mp4";
	public static final String SEARCH_EXT_MP3 = ".*..mp3";
	public static final String SEARCH_EXT_DAT = ".*..dat";
	
	private static final String APP_DIR = AppConsts.appDir;
	
	public static void addGallery(String path) {
		MediaScannerConnection.scanFile(App.context, new String[] { path }, null, null);
	}
	
	/**
	 * Uses mkdir, which creates only the last level, so the parent must exist. Returns true when
	 * the directory already exists or was just created.
	 */
	public static boolean makeDir(File file) {
		boolean ret = true;
		if(!file.exists()) {
			ret = file.mkdir();
		}

		return ret;
	}

	/**
	 * Creates the whole folder tree by calling each getter for its side effect. getAppDir runs
	 * first, so the subfolders have a parent to be created in.
	 */
	public static void makeDefDir() {
		FileUtil.getAppDir();
		FileUtil.getFilmingDir();
		FileUtil.getSavedDir();
		FileUtil.getMusicDir();
		FileUtil.getStampDir();
		FileUtil.getGenerateDir();
		FileUtil.getUploadDir();
		FileUtil.getUploadNowDir();
		FileUtil.getSaveMovieDir();
	}
	
	public static File getAppDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), APP_DIR);
		makeDir(dir);
		return dir;
	}
	
	public static File getTmpDir() {
		File dir = new File(getAppDir(), ".tmp");
		makeDir(dir);
		return dir;
	}
	
	public static File getFilmingDir() {
		File dir = new File(getAppDir(), ".filming");
		makeDir(dir);
		return dir;
	}
	
	public static File getSavedDir() {
		File dir = new File(getAppDir(), ".saved");
		makeDir(dir);
		return dir;
	}
	
	public static File getMusicDir() {
		File dir = new File(getAppDir(), ".music");
		makeDir(dir);
		return dir;
	}
	
	public static File getStampDir() {
		File dir = new File(getAppDir(), ".stamp");
		makeDir(dir);
		return dir;
	}
	
	public static File getGenerateDir() {
		File dir = new File(getAppDir(), ".generate");
		makeDir(dir);
		return dir;
	}
	
	public static File getUploadDir() {
		File dir = new File(getAppDir(), ".upload");
		makeDir(dir);
		return dir;
	}

	public static File getUploadNowDir() {
		File dir = new File(getAppDir(), ".upload-now");
		makeDir(dir);
		return dir;
	}

	public static File getSaveMovieDir() {
		// Unlike the others, this folder is under the public Movies directory and not inside
		// getAppDir.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), APP_DIR);
		makeDir(dir);
		return dir;
	}
	
	public static boolean isExist(String path) {
		File checkPath = new File(path);
		return checkPath.exists();
	}
	
	/**
	 * Writes at full JPEG quality, and any failure is silently ignored.
	 */
	public static void saveBitmapToJpeg(Bitmap bmp, String path) {
		try{
			FileOutputStream fos = new FileOutputStream(new File(path)); 
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the asset in a single read sized by available() and decodes it as UTF-8. Returns null
	 * on any I/O error.
	 */
	public static String loadStringFromAsset(String path) {
		String json = null;
		try {

			InputStream is = App.context.getAssets().open(path);

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, "UTF-8");


		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}
	
	public static String[] getAssetFileList(String dir) {
		String[] fileList = null;
		try {
			fileList = App.context.getAssets().list(dir);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return fileList;
	}
	
	/**
	 * The asset path is targetDir joined with fileName without a separator, so targetDir must end
	 * with "/" when it isn't empty. I/O errors are swallowed.
	 */
	public static void copyAsset(Context context, String targetDir, String fileName, File saveDir){
	    AssetManager assetManager = context.getAssets();
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	        in = assetManager.open(targetDir+fileName);
	        File outFile = new File(saveDir, fileName);
	        
	        File dir = new File(saveDir.toString());
	           if(!dir.exists()) {
	               dir.mkdir();
	           }
	        out = new FileOutputStream(outFile);
	        copyFile(in, out);
	        in.close();
	        in = null;
	        out.flush();
	        out.close();
	        out = null;
	    } catch(IOException e) {
	    	
	    }       
	}
	
	/**
	 * Copies in 1 KB chunks until end of stream. It closes neither stream, so callers must close
	 * them.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
	
	/**
	 * Uses the text after the last dot, so "a.tar.gz" looks up "gz". With no dot, null is passed
	 * to the lookup.
	 */
	public static String getMIME(String fileName) {
		String typeName = null;

		int ch = fileName.lastIndexOf('.');

		if (0 <= ch)
			typeName = fileName.substring(ch + 1);

		// The default locale is switched to US only for the lookup and then restored. The change
		// is process-wide while it lasts.
		Locale def = Locale.getDefault();
		Locale.setDefault(Locale.US);

		typeName = MimeTypeMap.getSingleton().getMimeTypeFromExtension(typeName);

		Locale.setDefault(def);

		return typeName;
	}
	
	/**
	 * Lists only immediate subdirectories as dir + "/" + name. A missing path or a non-directory
	 * gives an empty list, because listFiles returns null.
	 */
	public static ArrayList<String> searchDirectory(String dir_path) {
		 ArrayList<String> find_dirs = new ArrayList<String>();
		 
		File dir = new File(dir_path);
		File[] files = dir.listFiles();
	
		if (files != null) {
			for (File inFile : files) {
				if (inFile.isDirectory()) {
					find_dirs.add(dir.getPath().toString()+"/"+inFile.getName());
				}
			}
		}
		
		return find_dirs;
	}
	
	/**
	 * Anything that isn't a regular file is treated as a directory and searched only when
	 * search_subdir is set. A null expr accepts every name. is_only_file_name returns bare names,
	 * otherwise paths built from the directory being scanned.
	 */
	public static ArrayList<String> searchFiles(String dir_path, String expr, boolean search_subdir, boolean is_only_file_name) {
		 File dir = new File(dir_path);
		 ArrayList<String> find_files = new ArrayList<String>();
		 
		File[] files = dir.listFiles();
		
		if (files != null) {
			for(int i=0;i < files.length; i++) {
				if (! files[i].isFile()) {
					if (search_subdir) {
						ArrayList<String> sub_files = searchFiles(files[i].getPath(), expr, search_subdir, is_only_file_name);
						find_files.addAll(sub_files);
					}
				} else {
					String filename = files[i].getName();
					if ((expr != null) && (! filename.matches(expr))) continue;
					
					if (is_only_file_name) {
						find_files.add(filename);
					} else {
						find_files.add(dir.getPath().toString()+"/"+filename);
					}
				}
			}
		}
		
		return find_files;
	}
	
	/**
	 * A failed serialization (null) or an empty result writes an empty file rather than leaving
	 * the old content.
	 */
	public static void saveModel(String filePath, Serializable model) {
		String serialize = objectToString(model);
		if (serialize == null || serialize.equalsIgnoreCase("")) {
			FileUtil.saveStringData("", filePath);
		} else {
			FileUtil.saveStringData(serialize, filePath);
		}
	}
	
	/**
	 * Returns null when the file doesn't exist, or when stringToObject fails to decode the
	 * content.
	 */
	public static Object loadModel(String filePath) {
		String serialize = FileUtil.loadStringData(filePath);
		if (serialize == null) {
			return null;
		}
		
		
		return stringToObject(serialize);
	}
	
	/**
	 * Java-serializes the object, then Base64-encodes the bytes so they can be stored as text.
	 * Returns null if serialization fails.
	 */
	public static String objectToString(Serializable object) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		String s = null;
		try {
			ObjectOutputStream output = new ObjectOutputStream(bo);
			output.writeObject(object);

			byte[] data = bo.toByteArray();
			bo.close();

			// Base64エンコードを行う
			ByteArrayOutputStream bo64 = new ByteArrayOutputStream();
			Base64OutputStream output64 = new Base64OutputStream(bo64, android.util.Base64.DEFAULT);
			output64.write(data);
			output64.close();
			bo64.close();


			//文字列に変換する
			s = new String(bo64.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * Any failure, including a bad Base64 string or an unknown class, is printed and returns null.
	 */
	public static Object stringToObject(String encodedObject) {
		Object object = null;
		try {
			ObjectInputStream input = new ObjectInputStream(new Base64InputStream(new ByteArrayInputStream(encodedObject.getBytes()), android.util.Base64.DEFAULT));
			object = input.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * Overwrites the file. Only one missing parent level is created.
	 */
	public static void saveStringData(String data, String filePath) {
		File file = new File(filePath);
		File dir = file.getParentFile();
		dir.mkdir();

		try {
			FileOutputStream fos = new FileOutputStream(file, false);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter bw = new BufferedWriter(osw);

			bw.write(data);
			bw.flush();
			bw.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lines are joined without their line breaks. Base64 text from objectToString still decodes
	 * after this.
	 */
	public static String loadStringData(String filename) {
		File file = new File(filename);

		if (!file.exists()) {
			// not exist data
			return null;
		}

		StringBuffer dataBuffer = new StringBuffer();

		try {
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);

			String str;
			while ((str = br.readLine()) != null) {
				dataBuffer.append(str);
			}
			br.close();
			isr.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dataBuffer.toString();
	}
	
	/**
	 * An existing target is passed to delDir first, and the result is whatever renameTo reports.
	 */
	public static boolean moveFile(String fromFilePath, String toDir) {
		File fileFrom = new File(fromFilePath);
		File fileTo = new File(toDir);
		if(fileTo.exists()) {
			FileUtil.delDir(fileTo);
		}
		return fileFrom.renameTo(fileTo);
	}
	
	/**
	 * Only top-level files in the filming folder are deleted, because subfolders are not searched.
	 */
	public static void delFilmingFile() {
		ArrayList<String> list = searchFiles(getFilmingDir().getPath().toString(), null, false, false);
		for (String one : list) {
			delFile(one);
		}
	}
	
	public static boolean delFile(String path) {
		File file = new File(path);
		
		return delFile(file);
	}

	/**
	 * Returns true when the file is already absent.
	 */
	public static boolean delFile(File file) {
		boolean ret = true;
		if(file.exists()) {
			ret = file.delete();
		}
		
		return ret;
	}
	
	public static boolean delDir(String path){
		File delFile = new File(path);
		return delDir(delFile);
	}

	/**
	 * Deletes the contents depth first and then the path itself. Only the result of that last
	 * delete is returned, and results for nested items are ignored.
	 */
	public static boolean delDir(File path) {
		if( path.exists() ){
			File[] files = path.listFiles();
			if ( files == null) {
				return true;
			}
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					FileUtil.delDir(files[i]);
				}
				else {
				   files[i].delete();
				}
			}
		}
		return (path.delete());
	}
	
	/**
	 * Copies top-level filming files by name into the generate folder, overwriting matches. It
	 * returns true or throws on the first I/O error.
	 */
	public static boolean copyFilmingToGenerate() throws IOException {
		File filmingDir = FileUtil.getFilmingDir();
		File generateDir = FileUtil.getGenerateDir();
		
		ArrayList<String> lists = FileUtil.searchFiles(filmingDir.toString(), null, false, true);
		
		for (String fileName : lists) { 
			InputStream in = new FileInputStream(new File(filmingDir, fileName));
			OutputStream out = new FileOutputStream(new File(generateDir, fileName));	
			copyFile(in, out);
			in.close();
			out.close();
		}
		
		return true;
	}
	
	public static boolean copyFile(String from, String to) throws IOException {
		InputStream in = new FileInputStream(new File(from));
		OutputStream out = new FileOutputStream(new File(to));	
		copyFile(in, out);
		in.close();
		out.close();
		
		return true;
	}
	
	/**
	 * Flattens entries to their base names directly under saveDir. It skips entries whose size is
	 * recorded as 0 and names starting with "."; a later entry with the same name overwrites an
	 * earlier one.
	 */
	public static void extractZip(String zipPath, String saveDir) {
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
			
			while (true) {
				ZipEntry zipEntry = in.getNextEntry();
				if (zipEntry == null)
		    		break;

		    	if (zipEntry.getSize() == 0) {
		    		continue;
		    	}

		    	File newfile = new File(zipEntry.getName());
		    	if (newfile.getName().startsWith(".")) {
		    		continue;
		    	}
		    	
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(saveDir + "/" + newfile.getName()));
		    	
		        byte buf[] = new byte[1024];
		        int len;
		    	// Reading from the ZipInputStream stops at the end of the current entry, so each
		    	// output file gets only its own entry's bytes.
		    	while ((len = in.read(buf)) != -1) {
		    		out.write(buf, 0, len);
		    	}
		    	
		    	in.closeEntry();
		    	out.close();
		    }
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

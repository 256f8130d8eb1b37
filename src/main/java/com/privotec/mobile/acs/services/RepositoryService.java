/*
 * Resolves app resource names to real file paths and manages the on-device artifact repository
 * that those paths come from. During injection, init picks the repository folder from saved
 * user-data keys, promoting a just-downloaded copy and clearing stale state when the app version
 * changes. lookForFileInternal tries the repository, then a "bundle" folder filled on demand from
 * APK assets, then assets themselves, then the external files dir. The update path calls
 * storeObject for each downloaded file, compares etags with isUpdated, and calls
 * syncronizeRepository so init adopts the new copy on the next start. The class also offers asset
 * and bitmap helpers and plain file utilities.
 */
package com.privotec.mobile.acs.services;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.core.error.ErrorCode;
import com.privotec.mobile.acs.core.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

@Singleton
public class RepositoryService {
	
	@Inject
	ApplicationService applicationService;
	@Inject
	LanguageService languageService;
	@Inject
	UserDataService userDataService;
	@Inject
	JsonService jsonService;
	@Inject
	ConfigurationService configurationService;
	@Inject 
	ArtifactsRoutingTable routingTable;

	/**
	 * Folder that relative lookups resolve against; init sets it and lookForFileInternal skips
	 * repository lookups while it is null.
	 */
	File localRepositoryHome = null;
	/**
	 * On-demand copy target for assets, under the external files dir; deleting it on a version
	 * change forces assets to be copied again.
	 */
	File bundleHome = null;
	Artifact rootArtifact = null;
	
	String EVENT_NAME = "repositoryUpdateEvent";
	String EXCEPTION_NAME = "RepositoryService";
	/**
	 * Keys of paths saved in userDataService; init promotes and drops repositories by rewriting
	 * these four keys.
	 */
	String LAST_TEMP_REPOSITORY = "last.temp.repository";
	String LAST_GOOD_REPOSITORY = "last.good.repository";
	String LAST_DOWNLOAD_REPOSITORY = "last.downloaded.repository";
	String PREV_GOOD_REPOSITORY = "prev.good.repository";
	String VERSION_NAME = "android.version";
	
	/**
	 * Static, so every holder sees it; init sets it true exactly when the bundle folder had to be
	 * created.
	 */
	public static boolean mIsFirstRun = true;
	
	/**
	 * Stays null until setMainActivity is called, so every log call in the class first checks it.
	 */
	private BaseActivity mainActivity;
	
	public  void setMainActivity(BaseActivity activity) {
		mainActivity = activity;
	}


	float percentageOfCompletion;

	/**
	 * Guice calls injected methods after field injection, so the services used by init are already
	 * set here.
	 */
	@Inject
	public void internalInit() {
		init(null);  
	}
	
	 /**
	  * Passing null takes the root artifact from configuration; when both are null, lookups use
	  * the repository folder directly.
	  */
	 public RepositoryService init(Artifact rootArtifact) {
		 
		// Reset because the progress setters below only move the value upward.
		percentageOfCompletion = (float)0.0;
	    localRepositoryHome = null;
    	
	    if (null != rootArtifact) {
	    	this.rootArtifact = rootArtifact;
	    } else {
	    	String fqn = configurationService.getRootArtifactFQN();
	    	if (null != fqn) {
	    		this.rootArtifact = Artifact.createFromFQN(fqn);
	    	}
	    }
	    
	    File downloadFolder;
	    
	    downloadFolder = applicationService.getExternalFilesDir();
	    bundleHome = new File(downloadFolder, "bundle");
	    
	    // The stored app version name; a mismatch with the installed version invalidates every
	    // saved repository path and the bundle copy.
	    String lastLaunchersVersionName = userDataService.get(VERSION_NAME);
	    String launchersVersionName = null;
	    
	    try {
	    	// getBundleID parses the package name from the bundle path; any exception here lands
	    	// in the empty catch and skips the whole version check.
	    	launchersVersionName = applicationService.getContext().getPackageManager().getPackageInfo(getBundleID(), 0).versionName;
	    	
	    	// A first install (no stored version) also clears state, so the bundle starts empty.
	    	if (lastLaunchersVersionName == null || !lastLaunchersVersionName.equals(launchersVersionName)) {
	    		userDataService.put(VERSION_NAME, launchersVersionName);
	    		userDataService.remove(LAST_TEMP_REPOSITORY);
	    		userDataService.remove(LAST_GOOD_REPOSITORY);
	    		userDataService.remove(LAST_DOWNLOAD_REPOSITORY);
	    		userDataService.remove(PREV_GOOD_REPOSITORY);
	    		userDataService.save();
	    		
	    		if (bundleHome.exists()) {
	    			DeleteRecursive(bundleHome);
	    		}
	    	}
	    	
	        // Unlike the check above, a first install does not count as an update; only a real
	        // version change sets isUpdate.
	        if (lastLaunchersVersionName != null && !lastLaunchersVersionName.equals(launchersVersionName)) {
	        	userDataService.isUpdate = true;
	        }
	    	
	    } catch (Exception e) {}
	    	
	    // Also true right after a version change, since the bundle folder was just deleted.
	    if (!bundleHome.exists()) {
	    	mIsFirstRun = true;
	    	bundleHome.mkdirs();
	    }
	    else
	    	mIsFirstRun = false;
	    
    	String tempRepository = userDataService.get(LAST_TEMP_REPOSITORY);
    	String lastGoodRepository = userDataService.get(LAST_GOOD_REPOSITORY);
    	String justDownloadedRepository = userDataService.get(LAST_DOWNLOAD_REPOSITORY);
    	String prevGoodRepository = userDataService.get(PREV_GOOD_REPOSITORY);
    	
    	// A temp path still saved at startup belongs to an update that never finished, so it is
    	// discarded.
    	if (tempRepository != null) {
    		if (mainActivity != null)
    			mainActivity.log("Temp repository was found. Drop it.\n");
    		
    		File temp = new File(tempRepository);
    		if (temp.exists())
    			temp.delete();
    		userDataService.remove(LAST_TEMP_REPOSITORY);
    	}
    
    	// Only lazy loading promotes a downloaded repository; otherwise LAST_DOWNLOAD_REPOSITORY
    	// is left in place and ignored.
    	if (configurationService.isLazyLoading()) 
    	{
    		// Rotation example: with download D, good G and prev P saved, the result is good D,
    		// prev G, P deleted, and the download key removed.
    		if (justDownloadedRepository != null) {
    			if (mainActivity != null)
    				mainActivity.log("Downloaded repository was found. Save it as GOOD and current.\n");
    			
    			userDataService.put(LAST_GOOD_REPOSITORY, justDownloadedRepository);
    			localRepositoryHome = new File(justDownloadedRepository);
    			
    			if (lastGoodRepository != null) {
    				if (mainActivity != null)
    					mainActivity.log("Last GOOD repository was found. Save it as PREV GOOD.\n");
    				userDataService.put(PREV_GOOD_REPOSITORY, lastGoodRepository);
    			}
    			
    			// Runs even when no last good existed, in which case the PREV_GOOD key keeps the
    			// old path.
    			if (prevGoodRepository != null) {
    				if (mainActivity != null)
    					mainActivity.log("PREV GOOD repository was found. Drop it.\n");
    				
    				File prev = new File(prevGoodRepository);
    				if (prev.exists())
    					prev.delete();
    			}
    			userDataService.remove(LAST_DOWNLOAD_REPOSITORY);
    		} else if (lastGoodRepository!=null) {
    			if (mainActivity != null)
    				mainActivity.log("Last GOOD repository was found. Use it.\n");
    			localRepositoryHome = new File(lastGoodRepository);
    		} else {
    			// No saved repository: fall back to a fixed "repository" folder in the external
    			// files dir.
    			if (mainActivity != null)
    				mainActivity.log("Local repository was not found.\n");
    			localRepositoryHome = new File(applicationService.getExternalFilesDir(), "repository");
    	    	if(!localRepositoryHome.exists()) {
    	    		localRepositoryHome.mkdirs();
    	    	}
    		}
    		// Writes the promotions and removals, including the temp-key removal made above.
    		userDataService.save();
    	} else {
    		if (lastGoodRepository!=null) {
    			localRepositoryHome = new File(lastGoodRepository);
    		} else {
    			localRepositoryHome = new File(applicationService.getExternalFilesDir(), "repository");
    	    	if(!localRepositoryHome.exists()) {
    	    		localRepositoryHome.mkdirs();
    	    	}
    		}
    	}
	    copyAssetsToBundle();
	    return this;
	}
	
	/**
	 * Deletes depth-first so each directory is empty before its own delete call.
	 */
	protected void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	        	DeleteRecursive(child);

	    fileOrDirectory.delete();
	} 
	
	/**
	 * Reads an asset as text; returns an empty string when it is missing or unreadable.
	 */
	public String getFileContent(String path) {
		InputStream resourceStream = null;
		try {
			resourceStream = applicationService.getContext().getAssets().open(path);
			if (resourceStream != null)
				return IOUtils.toString(resourceStream);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns names joined by commas that end with one of the ';'-separated suffixes. Example:
	 * entries a.js, b.css and c.txt with "js;css" and strip false give "a.js,b.css".
	 */
	public String getDirContents(String path, String fileTypes, boolean strip) {
		StringBuilder sb = new StringBuilder();
		String types[] = fileTypes.split(";");
		int typeCount = types.length;
		
		File f = new File(path);
		// A real directory is listed from disk; any other path is treated as an asset folder.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
	    	// With strip true only subdirectories are considered, and they still must end with a
	    	// suffix.
	    	for (File file : files) {
	    		//respect strip and include folders uncionditionaly
	    		if (file.isDirectory() || !strip) {
		    		String fileName = file.getName();
	    			for (int i=0;i<typeCount;i++) {
	    				if (fileName.endsWith(types[i])) {
	    					sb.append(fileName);
	    					sb.append(",");
	    					break;
	    				}
	    			}
	    		}
	    	}
		} else {
			AssetManager assets = applicationService.getContext().getAssets();
			String files[];
			try {
				files = assets.list(path);
				for (String file : files) {
					// Asset listings give no type, so a name without a dot stands in for a folder
					// when strip is true.
					if (file.indexOf('.') == -1 || !strip) {
						for (int i=0;i<typeCount;i++) {
							if (file.endsWith(types[i])) {
								sb.append(file);
								sb.append(",");
								break;
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Drops the trailing comma; an empty result stays "".
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length()-1);
		
		return sb.toString();
	}
	
	/**
	 * Tries "language/<lang>/<name>" for non-English languages, then the plain name; either lookup
	 * may give null.
	 */
	public String resolveFilename(String name)  {
	    String language = languageService.getPreferredLanguage(false);
	    
	    String localizedName = null;
	    if (language != null && !language.equals ("en") ){
	    	localizedName = lookForFileInternal("language/" + language + "/" + name);
	    }
	    
	    if (localizedName == null) { //no language set, English, or no localized file found
	    	localizedName = lookForFileInternal(name);
	    }
	    
	    return localizedName;
	}
	
	public String getResourcePath() {
		return applicationService.getExternalFilesDir().getPath();
	}
	
	/**
	 * Returns an absolute path only when the file exists, otherwise "".
	 */
	public String resolveFilenameInExternalFilesDir(String url) {
		File fileURL = applicationService.getExternalFilesDir();
		
		File file = new File(fileURL, url);

		if (file.exists())
			return file.getAbsolutePath();
		
		return "";
	}
	
	/**
	 * Opening and closing a stream is the existence test for assets; on failure the name is
	 * checked as a file path.
	 */
	public boolean checkFileExistenceInAssets(String fileName) {  
	    try {  
	        this.applicationService.getContext().getAssets().open(fileName).close();  
	        return true;  
	    }  
	    catch (IOException exception) {  
	        return checkFileExistence(fileName);
	    }  
	}

	/**
	 * Returns "" for English, no language or no localized copy, so callers test for empty rather
	 * than null.
	 */
	public String lookForLangSpecificFileName (String fileName) {
		String language = languageService.getPreferredLanguage(false);
	    
	    if (language != null && !language.equals ("en")) {
		    String localizedName = "language/" + language + "/" + fileName;
		    if(checkFileExistenceInAssets(localizedName))
		    	return localizedName;
	    }
	    
	    return "";
	}
	
	/**
	 * Returns null on any exception, such as a missing asset.
	 */
	public Bitmap open (String fileName) {
	    try {
	    	System.out.println("Robin before open");
	        InputStream stream = applicationService.getContext().getAssets().open(fileName);
	        Bitmap bitmap = BitmapFactory.decodeStream (stream);
	        stream.close();
	        System.out.println("Robin After open");
	        return bitmap;
	    }
	    catch (Exception exception) {
	    	return null;
	    }
	}
	
	public int getWidth (Bitmap image)  {
		return image.getWidth();
	}
	
	public int getHeight (Bitmap image) {
		return image.getHeight();
	}
	
	/**
	 * pixels must hold at least width*height entries; rows are packed with stride equal to the
	 * width.
	 */
	public void getPixels (Bitmap image, int[] pixels) {
		System.out.println("Robin before getPixels");
		int width = image.getWidth();
		image.getPixels(pixels, 0, width, 0, 0, width, image.getHeight());
		System.out.println("Robin after getPixels");
	}
	
	/**
	 * After recycle the bitmap must not be passed to getWidth, getHeight or getPixels.
	 */
	public void close (Bitmap image) {
		image.recycle();
	}
	
	public String lookForFile(String fileName) {
		return lookForFileInternal(fileName);
	}
	
	public String getCacheDirPath () {
		return this.applicationService.getCacheDir().getAbsolutePath();
	}
	
	/**
	 * Strips one trailing slash, then creates any missing parent folders as well.
	 */
	public void createDir (String path) {
		Context context = applicationService.getContext();
		
		/* delete the last character if its a / */
		if (path.endsWith ("/")) 
			path =  path.substring(0, path.lastIndexOf("/"));
		
		File directory = new File (path);
		
		//now create it, if it does not exist
		if (!directory.exists())
			directory.mkdirs();
	}
	
	/**
	 * Takes the text from the last "com" up to the next slash, e.g.
	 * ".../data/com.example.app/files/bundle" gives "com.example.app".
	 */
	public String getBundleID() {
		String bundleID = bundleHome.getPath();
		// A path without "com" gives index -1 and substring throws.
		bundleID = bundleID.substring(bundleID.lastIndexOf("com"));
		
		int slashPos = bundleID.indexOf("/");
		if (slashPos > 1)
			bundleID = bundleID.substring(0, slashPos);
		return bundleID;
	}
	
	public String getDeviceUUID() {
		return Settings.Secure.getString(this.applicationService.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public String generateUUID() {
		return UUID.randomUUID().toString();
	}

	public boolean checkFileExistence(String fileName) {
		File f = new File(fileName);
		return f.exists();
	}
	
	/**
	 * Returns true when the file was already absent; false only when delete fails.
	 */
	public boolean deleteFile(String fileName) {
		boolean res = true;
		
		File f = new File(fileName);
		
		if (f.exists())
			res = f.delete();
		
		return res;
	}
	
	public void deleteDirectory(String dirPath) {
		File f = new File(dirPath);
		
		try {
		    FileUtils.deleteDirectory(f);
		} catch (IOException e) {
			if (mainActivity != null)
				mainActivity.log("deleteDirectory faled to delete " + dirPath);
		}
	}
	
	/**
	 * Silent when the source is missing; only a failed rename is logged.
	 */
	public void renameFile(String oldName, String newName) {
		File f = new File(oldName);
		if (f.exists()) {
			File newFile = new File(newName);
			if (f.renameTo(newFile)) {
				
			} else {
				if (mainActivity != null)
					mainActivity.log("renameFile" + oldName + "to" + newName + "failed");
			}
		}
	}
	
	/**
	 * Returns false when the source is missing or the copy throws; removeOld deletes the target
	 * first.
	 */
	public boolean copyFile(String src, String trg, boolean removeOld) {
		
		boolean res = false;
		
		File f = new File(src);
		if (f.exists()) {
			
			if (removeOld)
				deleteFile(trg);
			
			File dest = new File(trg);
			try {
				FileUtils.copyFile(f, dest);
				if (mainActivity != null)
					mainActivity.log("copyFile" + src + "to" + trg + "sucess");
				
				res = true;
				
			} catch (IOException e) {
				if (mainActivity != null)
					mainActivity.log("copyFile" + src + "to" + trg + "failed");
				e.printStackTrace();
			}
			
		}
		return res;
	}
	
	/* Private methods */
	private String lookForFileInternal(String url) {
		
		// Order: bundle resolution, strip a leading underscore from the name, return absolute
		// paths as they are, then search the repository. A plain name tries repository, asset,
		// then external files dir and can return null; a name with ':' is an artifact FQN.
		if (null == url)
			return null;
		
		String originalUrl = url; 
		try {
			     
			url = resolveFileFromBundle(url);
		    
			String fileName = FilenameUtils.getName(url);
			
		    // Example: "pages/_index.html" becomes "pages/index.html".
		    if (fileName.startsWith("_")) {
		    	String newFileName = fileName.substring(1);
		    	
		    	String newUrl = FilenameUtils.getFullPath(url);
		    	url = newUrl + newFileName;
		    }
		    
	    
			// Paths made absolute by resolveFileFromBundle end the search here.
			if (url.startsWith("/")) {
				return url;
			}
			
			if (localRepositoryHome == null) {
				return url;
			}
			
			if (!url.contains(":")) {
			   File internal;				    
			   // Plain names live under the root artifact's relative path inside the repository.
			   if (rootArtifact != null) {
				   internal = new File(localRepositoryHome, rootArtifact.getRelativePath() + File.separator + url);
			   } else {
				   internal = new File(localRepositoryHome, url);
			   }
			   
			   if (!internal.exists() ) {
				   String concreteFileName = url;
				   try {
		    			this.applicationService.getContext().getAssets().open(concreteFileName).close();
		    			return concreteFileName;
		    		}catch (IOException exception) {
		    			//add path from external files dir
		    			File externalFilesDir = applicationService.getExternalFilesDir();
		    			if (externalFilesDir != null) {
			    			// Uses the name as the caller passed it, before bundle resolution and
			    			// underscore stripping.
			    			File externalFile = new File(externalFilesDir, originalUrl);
			    			if (externalFile.exists()) 
			    				return externalFile.getAbsolutePath();
		    			}
		    		}
				   return null;
			   } else {
				   return internal.getAbsolutePath();
			   }
			   
			} else {
				
				String relativePath;
				
				// "fqn/rest" is split at the first slash: the FQN gives the folder and the rest is
				// appended.
				if (!url.contains("/")) {
					relativePath = Artifact.createFromFQN(url).getRelativePath();
				} else {
					String fqn = StringUtils.substringBefore(url, "/");
					relativePath = Artifact.createFromFQN(fqn).getRelativePath() +  File.separator + StringUtils.substringAfter(url, "/");
				}
				  
				File internal = new File(localRepositoryHome, relativePath);
				
				if (!internal.exists()) {
					return resolveFileFromBundle(relativePath);
				} else {
					return internal.getAbsolutePath() ;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached after an exception; returns the url as rewritten so far.
		return url;
	}
	
	/**
	 * Returns the url unchanged when the file exists there or no asset matches; otherwise copies
	 * the asset into the bundle and returns the copy's absolute path.
	 */
	String resolveFileFromBundle(String url) {
		File file = new File(url);
	    if(!file.exists() ) {
	    	String newURL = url;
	    	File bundleFile = new File(newURL);
	    	String concreteFileName = url;
	    	// A cache path names its asset by what follows "cache/": lastIndexOf plus 5 letters
	    	// plus one separator. "/x/cache/img/a.png" gives "img/a.png", and the copy goes to the
	    	// url itself.
	    	if (file.getAbsolutePath().contains("cache")) {
	    		int index = url.lastIndexOf("cache")+5+1;
	    		concreteFileName =  url.substring(index);
	    	} else {
		    	bundleFile = new File(bundleHome, url);
		    	concreteFileName = url;
	    	}
	    	
	    	
	    	if (!bundleFile.exists() ) {
	    		if (mainActivity != null)
	    			mainActivity.log("Copy from assets to bundle dir -" + url);
	    		existFile:
	    		{
	    			Context context = applicationService.getContext();
	    			AssetManager mgr = context.getAssets();
	    			// Parent folders are created before the asset is known to exist, so a miss can
	    			// leave empty folders behind.
	    			if (!bundleFile.getParentFile().exists()) {
	    				bundleFile.getParentFile().mkdirs();
	    			}
	    			
	    			InputStream is = null;
	    			try {
	    				is = mgr.open(concreteFileName);
	    			}
	    			catch(IOException exception) {
		    			// Leaves the labelled block, so a missing asset returns the url unchanged.
		    			break existFile;
		    		}
	    			
	    			if (is != null) {
	    				try {
							FileOutputStream os = new FileOutputStream(bundleFile);
							IOUtils.copy(is, os);
							IOUtils.closeQuietly(is);
							IOUtils.closeQuietly(os);
							// Switches to the bundle path only after a full copy; on failure the
							// original url is returned.
							url = bundleFile.getAbsolutePath();
	    				} catch (FileNotFoundException e) {
	    					if ((mainActivity != null)&& mainActivity.isLogEnable()) {
	    						e.printStackTrace();
	    					}
	    				} catch (IOException e) {
	    				}
	    			}
	    		}
	    	} else {
	    		url = bundleFile.getAbsolutePath();
	    	}
	    }
		return url;
	}
	
	/**
	 * Writes one downloaded file into the transaction's repository, with an optional sidecar etag
	 * and optional unpacking; IO failures are rethrown unchecked.
	 */
	void storeObject (byte[] content, String key, ArtifactsUpdateContext transaction, String etag, boolean isInsideZip) {
		try {			
			if (!transaction.repositoryHome.exists()) {
				transaction.repositoryHome.mkdirs();
			}
			File storedFile = new File (transaction.repositoryHome, key);
			// Rejects keys such as "../x" whose canonical path leaves the repository folder.
			if (!isWithinDirectory(transaction.repositoryHome, storedFile)) {
				throw new IOException("Key '" + key + "' resolves outside of the repository directory");
			}
			ErrorCode.Trace.print("Storing :" + storedFile.getAbsolutePath());
			if (!storedFile.getParentFile().exists()) {
				storedFile.getParentFile().mkdirs();
			}
			
			FileOutputStream fos = new FileOutputStream(storedFile);
			IOUtils.copy(new ByteArrayInputStream(content), fos);
			IOUtils.closeQuietly(fos);		
			
			if (etag != null) {
				// Quotes are stripped before saving, e.g. "\"abc\"" is stored as abc.
				etag = ajustEtag(etag);
				
				File etagFile = new File(transaction.repositoryHome,  key + ".etag");
				fos = new FileOutputStream(etagFile);
				IOUtils.write(etag, fos);
				IOUtils.closeQuietly(fos);
			}
			
			if (isInsideZip) {
				// Unpacks into a folder named after the file minus its last extension: "pkg/a.zip"
				// goes to "pkg/a".
				final String dirPathOg = StringUtils.substringBeforeLast(storedFile.getAbsolutePath() , ".");
				File dirZip = new File(dirPathOg);
				if (!dirZip.exists())
					dirZip.mkdirs();
				IOUtils.copyFromZip(storedFile, dirZip);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	
	/**
	 * Appending the separator keeps "/repo2/x" from passing as inside "/repo".
	 */
	private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return filePath.startsWith(basePath);
	}
	
	/**
	 * Returns true when the resource needs fetching. Returns false only if it has an etag, the
	 * local file and its .etag file exist, and both etags match.
	 */
	boolean isUpdated(String url, ArtifactResource resource) {
		boolean res = false;
		
		try {
			if (resource.etag != null) {
				
				String resourceLocalUrl = url;
				File file = new File(localRepositoryHome, resourceLocalUrl);
			
				if (!file.exists()) // file does not exist anymore
					return true;
			
				File etagFile = new File (localRepositoryHome, resourceLocalUrl + ".etag");
				if (!etagFile.exists())
					return true;
				
				String etag = FileUtils.readFileToString(etagFile);
				res = resource.etag.equals(etag);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
		
		// A resource without an etag leaves res false and so always counts as updated.
		if (res)
			return false;
		else
			return true;
	}
	
	
	/**
	 * Only a positive increment changes the value: 40 plus 10 gives 50, while 40 plus -5 stays 40.
	 */
	float incrementPercentageOfCompletionBy(float increment) {
		if (percentageOfCompletion + increment > percentageOfCompletion)
			percentageOfCompletion = percentageOfCompletion + increment;
		
		return percentageOfCompletion;
	}
	/**
	 * Moves forward only, but returns the argument even when the stored value stayed higher.
	 */
	float incrementPercentageOfCompletionTo(float newPercentage) {
		if (newPercentage > percentageOfCompletion)
			percentageOfCompletion = newPercentage;
		
		return newPercentage;
	}
	
	
	String ajustEtag(String etag) {
		if (etag.startsWith("\"") && etag.endsWith("\""))
			return etag.substring(1, etag.length()-1);
		else 
			return etag;
	}
	
	void syncronizeRepository(ArtifactsUpdateContext transaction) throws IOException {
		// Skips everything, recording nothing, unless the current and new repositories both exist.
		if (localRepositoryHome != null && localRepositoryHome.exists() && transaction.repositoryHome.exists()) {
			// Fills the new repository with files it lacks from the current one; downloaded files
			// are not overwritten.
			RepositoryService.copyDirectory(localRepositoryHome, transaction.repositoryHome);
			// With lazy loading, the next init promotes this path to last good.
			userDataService.put(LAST_DOWNLOAD_REPOSITORY, transaction.repositoryHome.getAbsolutePath());
			userDataService.remove(LAST_TEMP_REPOSITORY);
			userDataService.save();
		}
	}
	
	/**
	 * Recursive merge: creates folders as needed and copies only files missing at the destination.
	 */
	static void copyDirectory(File srcDir, File destDir)	throws IOException {
     	
		if (destDir.exists()) {
			if (!destDir.isDirectory()) {
            	throw new IOException("Destination '" + destDir + "' exists but is not a directory");
			}
		} else {
			if (!destDir.mkdirs()) {
				throw new IOException("Destination '" + destDir + "' directory cannot be created");
			}
		}
		
		if (!destDir.canWrite()) {
			throw new IOException("Destination '" + destDir + "' cannot be written to");
		}
		
		// listFiles gives null when the source is not a directory or cannot be read.
		File[] files = srcDir.listFiles();
		if (files == null) {  // null if the source can't be listed
			throw new IOException("Failed to list contents of " + srcDir);
		}
		
		for (int i = 0; i < files.length; i++) {
		    File copiedFile = new File(destDir, files[i].getName());
		     
		    if (files[i].isDirectory()) {
		        copyDirectory(files[i], copiedFile);
		    } else {
		        if (!copiedFile.exists())    
		        	FileUtils.copyFile(files[i], copiedFile);
		    }
		}
	}
	
	public void copyAssetsToBundle() {
    }

	/**
	 * Overwrites the destination; failures are only logged.
	 */
	public void copyFile(String dbFilePath, String outFileName) {

		File srcFile = new File(dbFilePath);
		File destFile = new File(outFileName);

		try {
			FileUtils.copyFile(srcFile, destFile);
		} catch (IOException e) {
			if (mainActivity != null)
				mainActivity.log("Failed to copy a file from " + dbFilePath +" to " + outFileName + "\n");
		}
	}
}

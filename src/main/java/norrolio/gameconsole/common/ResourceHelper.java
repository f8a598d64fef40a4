/*
 * Reads packaged assets, and reads or writes files under the external storage directory, through
 * an Android Context. Asset reads open an AssetManager stream and read it fully; external reads
 * and writes first resolve a path with getExternalFile, which returns null when no SD card or
 * storage root is available and can create missing parent directories for writes. The string
 * variants wrap the byte variants with the platform default charset. Failures are mostly logged
 * and turned into an empty string, null or false, while a missing text asset is rethrown.
 */
package norrolio.gameconsole.common;

import android.content.Context;
import android.os.Environment;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.StreamUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceHelper implements IResourceHelper {
	
	private Context mContext;

	@Inject
    public ResourceHelper(Context context){
		this.mContext = context;
	}

	@Override
	public String readAsset(String assetName) throws FileNotFoundException{
		
		return readLocalAsset(assetName);
	}	


	private String readLocalAsset(String assetName) throws FileNotFoundException{

		InputStream is = null;
		try {
			is = mContext.getAssets().open(assetName);
			return StreamUtils.readToEnd(is);
		} 
        catch (FileNotFoundException e){
        	if (L.isEnabled()){
        		L.w("asset file: %s was not found", assetName);
        	}
        	throw e;
        }
		catch (IOException e) {
			Ln.e(e,"readLocalAsset() unable to open %s",assetName);
		}
		finally {
			// Close errors are only logged, so they never replace the returned content or a
			// rethrown exception.
			try {
				if (is != null){
					is.close();
				}
			} catch (IOException e) {
				if (Ln.isVerboseEnabled()){
					Ln.v(e, "readLocalAsset() unable to close %s", assetName);
				}
			}
		}
		return "";
	}

	@Override
	public byte[] readImageFromAssets(String fileName) {
		if (Ln.isDebugEnabled()){
			Ln.d("Retrieving image from: %s", fileName);
		}
		// Stays null unless the whole stream is read, so any open or read failure returns null.
		byte [] bytes = null;
		InputStream is = null;
		try {
			is = mContext.getAssets().open(fileName);
			bytes = StreamUtils.readAllBytes(is);
		} catch (FileNotFoundException e) {
			L.e(e,"readImageFromAssets() failed file not found: %s",fileName);
		}catch (IOException e) {
			L.e(e,"readImageFromAssets() failed reading %s",fileName);
		}finally{
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {
					if (Ln.isVerboseEnabled()){
						Ln.v(e, "readImageFromAssets() unable to close %s", fileName);
					}
				}
			}
		}
		return bytes;
	}

	@Override
	public String readExternalFile(String relativeFilePath) {
		byte[] binaryData = readExternalFileBinary(relativeFilePath);
		if ( binaryData == null ){
			return null;
		}
		// Decodes with the platform default charset, matching getBytes in writeExternalFile.
		return new String(binaryData);
	}

	@Override
	public byte[] readExternalFileBinary(String relativeFilePath) {
		File inputFile = getExternalFile(relativeFilePath, false);

		if ( L.isEnabled() )
		{
			if ( inputFile == null )
			{
				L.d("readExternalFileBinary() failed %s cannot be opened!",relativeFilePath);
			}
			else if ( ! inputFile.exists() )
			{
				L.d("readExternalFileBinary() failed %s does not exist!",relativeFilePath);
			}
		}
		
		if ( inputFile != null && inputFile.exists() ){
			FileInputStream fis = null;
			try {
				// The path is resolved again inside openExternalFileInputStream, which throws
				// IOException if storage became unavailable since the check above.
				fis = this.openExternalFileInputStream(relativeFilePath);
				if (fis != null){
					if ( L.isEnabled() )
					{
						L.d("readExternalFileBinary() reading %s (size: %dbytes)",relativeFilePath,inputFile.length());
					}

					// The buffer takes the length at this moment: a 1,200-byte file gives a
					// 1,200-byte buffer, and if the file shrinks before reading, readFully throws
					// EOFException, which the IOException catch logs before null is returned.
					byte[] buffer = new byte[(int)inputFile.length()];
					// A read may return fewer bytes than asked; readFully reads on until the buffer is full.
					new DataInputStream(fis).readFully(buffer);
					return buffer;
				}
				else if ( L.isEnabled() )
				{
					L.d("readExternalFileBinary() file input stream is null when reading %s",relativeFilePath);
				}
			} 
			catch (IOException e) {
				L.e(e,"readExternalFileBinary(%s) failed", relativeFilePath);
			}
			finally {
				if (fis != null){
					try {
						fis.close();
					} catch (IOException e) {
						if (Ln.isVerboseEnabled()){
							Ln.v(e, "readExternalFileBinary(%s) unable to close.", relativeFilePath);
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean writeExternalFile(String relativeFilePath, String data) {
		// A null data string throws NullPointerException here rather than returning false.
		return writeExternalFileBinary(relativeFilePath, data.getBytes());
	}

	@Override
	public boolean writeExternalFileBinary(String relativeFilePath, byte[] data) {
		FileOutputStream fos = null;
		try {
			// openExternalFileOutputStream creates missing parent directories and throws on a null
			// path or unavailable storage; its NullPointerException is not caught and leaves this
			// method.
			fos = openExternalFileOutputStream(relativeFilePath);
			if (fos != null){
				fos.write(data);
			}
			return true;
		} catch (IOException e) {
			Ln.e(e, "writeExternalFile(%s) failed",relativeFilePath);
		}
		finally {
			if (fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					if (Ln.isVerboseEnabled()){
						Ln.v(e, "writeExternalFile(%s) unable to close.", relativeFilePath);
					}
				}
			}
		}
		return false;
	}


	private FileInputStream openExternalFileInputStream(String relativeFilePath) throws IOException, NullPointerException {
		if (relativeFilePath == null){
			throw new NullPointerException("relativeFilePath must not be null!");
		}
		File inputFile = getExternalFile(relativeFilePath, false);
		if (inputFile == null){
			throw new IOException("External storage is unavailable, unable to read "+relativeFilePath);
		}

		return new FileInputStream(inputFile);
	}

	private FileOutputStream openExternalFileOutputStream(String relativeFilePath) throws IOException, NullPointerException {
		if (relativeFilePath == null){
			throw new NullPointerException("relativeFilePath must not be null!");
		}
		File inputFile = getExternalFile(relativeFilePath, true);
		if (inputFile == null){
			throw new IOException("External storage is unavailable, unable to get external File "+relativeFilePath);
		}
		// FileOutputStream truncates an existing file, so each write replaces the whole content.
		return new FileOutputStream(inputFile);
	}

	private File getExternalFile(String relativeFilePath, boolean createMissingSubDirs){
		// Without an SD card, or when the storage root is null, null is returned and callers treat
		// storage as unavailable.
		if (AndroidUtils.hasSdCard()){

			String DIR_SEPARATOR = System.getProperty("file.separator");
			File externalPathFile = Environment.getExternalStorageDirectory();
			if (externalPathFile != null){

				// creates the file's sub directories if not exist..
				if (createMissingSubDirs && relativeFilePath.indexOf(DIR_SEPARATOR)!=-1){
					// Example: root /storage/x with path a/b/c.txt gives dirsOnly /storage/x/a/b;
					// path /a/b/c.txt gives the same, because its leading separator stays in the
					// substring.
					String dirsOnly = externalPathFile.getAbsolutePath() +relativeFilePath.substring(0, relativeFilePath.lastIndexOf(DIR_SEPARATOR));
					if (!relativeFilePath.startsWith(DIR_SEPARATOR)){
						dirsOnly =  externalPathFile.getAbsolutePath() + DIR_SEPARATOR + relativeFilePath.substring(0, relativeFilePath.lastIndexOf(DIR_SEPARATOR));
					}
					File dirsOnlyFile = new File(dirsOnly);
					if (!dirsOnlyFile.mkdirs() && !dirsOnlyFile.exists()){
						if ( Ln.isDebugEnabled() )
						{
							Ln.d("getExternalFile(%s) Failed to creates dirs %s",relativeFilePath,dirsOnly);
						}
					}
					
					if ( ! dirsOnlyFile.exists() )
					{
						Ln.e("getExternalFile(%s) Failed to creates dirs %s",relativeFilePath,dirsOnly);
					}
				}

				// builds the file's full path...
				String externalFileName = externalPathFile.getAbsolutePath() +relativeFilePath;
				// A separator is inserted only when the path lacks a leading one, so a/b/c.txt and
				// /a/b/c.txt both resolve to root/a/b/c.txt.
				if (!relativeFilePath.startsWith(DIR_SEPARATOR)){
					externalFileName =  externalPathFile.getAbsolutePath() + DIR_SEPARATOR + relativeFilePath;
				}
				return new File (externalFileName);
			}
			else{
				Ln.e("getExternalFile() failure, Environment.getExternalStorageDirectory() returned null!");
			}
		}
		return null;
	}

}

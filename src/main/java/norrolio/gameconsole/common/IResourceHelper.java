package norrolio.gameconsole.common;

import java.io.FileNotFoundException;

/**
 * Reads assets and reads or writes files under external storage. External paths are relative to
 * the storage root, with or without a leading separator. A missing asset makes readAsset throw
 * FileNotFoundException. The external read methods return null on failure, and the write methods
 * return false when writing fails.
 */
public interface IResourceHelper
{

	/**
	 * Read an asset file.
	 * 
	 * @param assetName
	 *          The asset file name.
	 * @return
	 *          The read data from the asset.
	 * @throws FileNotFoundException 
	 */
	String readAsset(String assetName) throws FileNotFoundException;

	/**
	 * Read an image form the assets directory.
	 * 
	 * @param fileName
	 *          The asset file name, with its directory.
	 * @return
	 *          The read data.
	 */
	byte[] readImageFromAssets(String fileName);

	/**
	 * Read a file of the external storage.
	 * 
	 * @param relativeFilePath
	 *          The path of the file relative to the root of the external storage.
	 *          
	 *          Example of a valid path: Android/data/com.example.package/files/myFile.txt.
	 * @return
	 *          The data read from the file.
	 *          <br/>
	 *          null is returned if operation failed.
	 */
	String readExternalFile(String relativeFilePath) throws FileNotFoundException;

	/**
	 * Read a binary file of the external storage.
	 * 
	 * @param relativeFilePath
	 *          The path of the file relative to the root of the external storage.
	 *          
	 *          Example of a valid path: Android/data/com.example.package/files/myFile.txt.
	 * @return
	 *          The data read from the file.
	 *          <br/>
	 *          null is returned if operation failed.
	 */
	byte[] readExternalFileBinary(String relativeFilePath);

	/**
	 * Write a file of the external storage.
	 * 
	 * @param relativeFilePath
	 *          The path of the file relative to the root of the external storage.
	 *          
	 *          Example of a valid path: Android/data/com.example.package/files/myFile.txt.
	 * @param data
	 *          The data to write in the file.
	 */
	boolean writeExternalFile(String relativeFilePath, String data);

	/**
	 * Write a binary file of the external storage.
	 * 
	 * @param relativeFilePath
	 *          The path of the file relative to the root of the external storage.
	 *          
	 *          Example of a valid path: Android/data/com.example.package/files/myFile.txt.
	 * @param data
	 *          The data to write in the file.
	 */
	boolean writeExternalFileBinary(String relativeFilePath, byte[] data);

}

package MinoTia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class is used to compress/decompress data and files 
 *
 * 
 */
public class ZipUtil {
    public static final String version = "ZipUtil v1.2.9b";
    public static Logger log = IngestionHttpClient.log;
    
    // zip file signature "PK\003\004"
    private static final byte[] ZIP_LOCAL_FILE_HEADER_SIGNATURE = { 'P', 'K', 0x03, 0x04 };       

   
    /**
     * Zip one file
     * @param zipPath - a file to zip as one zip file
     * @return - a File object representing the zip file created from zipPath
     * @throws java.io.IOException
     */
    public static File zipFile(File zipPath) throws IOException {

        if (!zipPath.exists()) {
            throw new IOException("Unable to zip: " + zipPath.getPath() + ". It does not exist!"); 
        }
        log.log(Level.INFO, "Zipping {0}", zipPath.getPath());       
               
        //need to create zip in the parent folder of zipPath to prevent folder hierarchy from being copied
        String zipName = zipPath.getPath() + ".zip"; 

        //check if file already exists and delete
        File zipFile = new File(zipName);
        if (zipFile.exists()) { 
            boolean deleted = zipFile.delete(); 
            if (!deleted) {
                throw new IOException("Unable to remove " + zipFile);
            }
        }
            
        try(FileOutputStream fos = new FileOutputStream(zipName); ZipOutputStream zos = new ZipOutputStream(fos)) {
            zipFile(zipPath, zos);      
        }
        log.log(Level.INFO, "Finished writing to {0}", zipName);
        return zipFile;
    }    

    /**
     * Zip All files in zipPath
     * @param zipPath - an absolute path to a directory for files to zip as one zip file
     * @return - the File object representing the zip file created from zipPath
     * @throws <IOException> - if the directory or file being zipped does not exist or an error occurs while creating the zip file
     */
    public static File zipDirectoryToFile(File zipPath) throws IOException {
        
        if (!zipPath.exists()) {
            throw new IOException("Unable to zip: " + zipPath.getPath() + ". It does not exist!"); 
        }
        log.log(Level.INFO, "Zipping {0}", zipPath.getPath());  

        //need to create zip in the parent folder of zipPath to prevent folder hierarchy from being copied
        String zipName = zipPath.getPath() + ".zip"; 

        //check if file already exists and delete
        File zipFile = new File(zipName);
        if (zipFile.exists()) { 
            boolean deleted = zipFile.delete(); 
            if (!deleted) {
                throw new IOException("Unable to remove " + zipFile);
            }
        }
            
        try(FileOutputStream fos = new FileOutputStream(zipName); ZipOutputStream zos = new ZipOutputStream(fos)) {
            // create a new zip entry for every file under zipPath
            zipDir(zipPath, zipPath.getName(), zos);
        }
        log.log(Level.INFO, "Finished writing to {0}", zipName); 
        return zipFile;
    }    
    
 
    
    /**
     * Zip File PathName with file pattern
     * @param zipPath - an absolute path to a directory for files to zip as one zip file
     * @param regex - zip only files that matches the regex pattern
     * @return - the File object representing the zip file created from zipPath
     * @throws <IOException> - if the directory or file being zipped does not exist or an error occurs while creating the zip file
     */
    public static File zipDirectoryToFile(File zipPath, String regex) throws IOException {
        
        if (!zipPath.exists()) {
            throw new IOException("Unable to zip: " + zipPath.getPath() + ". It does not exist!"); 
        }
        log.log(Level.INFO, "Zipping {0}", zipPath.getPath());  
       
        //need to create zip in the parent folder of zipPath to prevent folder hierarchy from being copied
        String zipName = zipPath.getPath() + ".zip"; 

        //check if file already exists and delete
        File zipFile = new File(zipName);
        if (zipFile.exists()) { 
            boolean deleted = zipFile.delete(); 
            if (!deleted) {
                throw new IOException("Unable to remove " + zipFile);
            }
        }
            
        try(FileOutputStream fos = new FileOutputStream(zipName); ZipOutputStream zos = new ZipOutputStream(fos)) {
            // create a new zip entry from zipPath only by filtering with matching files
            zipDir(zipPath, zipPath.getName(), zos, regex);
        }
        log.log(Level.INFO, "Finished writing to {0}", zipName); 
        return zipFile;
    }    
    
    /**
     * zip a specified directory and includes all the files whose names match the regex.
     * @param dirPath - an absolute path to a directory for files to zip as one zip file
     * @param fileName - a zip file name
     * @param regex - regex pattern for the file names
     * @return - a File object representing the zip file created from zipPath
     * @throws java.io.IOException
     */
    public static File zipDirectoryToFile(File dirPath, String fileName, String regex) throws IOException {
        if (!dirPath.exists()) {
            throw new IOException("Unable to zip: " + dirPath.getPath() + ". It does not exist!"); 
        }
        log.log(Level.INFO, "Zipping {0}", dirPath.getPath());  
        
        String zipName = fileName + ".zip"; 
        
        //check if file already exists and delete
        File zipFile = new File(zipName);
        if (zipFile.exists()) { 
            boolean deleted = zipFile.delete(); 
            if (!deleted) {
                throw new IOException("Unable to remove " + zipFile);
            }
        }
         
        try(FileOutputStream fos = new FileOutputStream(zipName); ZipOutputStream zos = new ZipOutputStream(fos)) {
            zipDir(dirPath, dirPath.getName(), zos, regex);
        }
        log.log(Level.INFO, "Finished writing to {0}", zipName); 
        return zipFile;
    }
    
    /**
     * Recursively zip directory.
     * @param zipDir source directory
     * @param relPath relative path
     * @param zos ZipOutputStream
     * @throws IOException - if an error occurs while creating the zip file
     */
    private static void zipDir(File zipDir, String relPath, ZipOutputStream zos) throws IOException {
        if (!zipDir.isDirectory()) {
            return;
        }
        // zipDir is a directory. get its files and add those files to output stream
        File[] files = zipDir.listFiles();

        if (files == null) {
            return;
        }
        byte[] readBuffer = new byte[8192];
        int bytesIn = 0;
        // iterate over the files
        for (File file : files) {
            if(file.isDirectory()) { 
                // if subdir, recursively zip this directory
                zipDir(file, relPath + File.separator + file.getName(), zos);
                continue;
            }
            // else, create a zip entry for the file and add it to the output stream
            try(FileInputStream fis = new FileInputStream(file)) {
                ZipEntry ze = new ZipEntry(relPath + File.separator + file.getName());
                zos.putNextEntry(ze);
                while ((bytesIn = fis.read(readBuffer)) > 0) {
                    zos.write(readBuffer, 0, bytesIn);
                }
                zos.closeEntry();
            }
        }
    }
    /**
     * Recursively zip only files whose names match the regex.
     * @param zipDir source directory
     * @param relPath relative path
     * @param zos ZipOutputStream
     * @param regex - regex pattern for the file names
     * @throws IOException - if an error occurs while creating the zip file
     */
    private static void zipDir(File zipDir, String relPath, ZipOutputStream zos, String regex) throws IOException {
        if (!zipDir.isDirectory()) {
            return;
        }
        // zipDir is a directory. get its files and add those files to output stream
        File[] files = zipDir.listFiles(); 

        if(files == null) {
            return;
        }  
        byte[] readBuffer = new byte[8192];
        int bytesIn = 0;

        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher;
        // iterate over the files
        for(File file : files) {
            if(file.isDirectory()) {
                // if subdir, recursively zip this directory
                zipDir(file, relPath + File.separator + file.getName(), zos, regex);
                continue;
            }
            matcher = pattern.matcher(file.getName());
            if(matcher.matches()) {
                // matching pattern found. create a zip entry for the file and add it to the output stream
                try(FileInputStream fis = new FileInputStream(file)) {
                    ZipEntry ze = new ZipEntry(relPath + File.separator + file.getName());
                    zos.putNextEntry(ze);
                    while ((bytesIn = fis.read(readBuffer)) > 0) {
                        zos.write(readBuffer, 0, bytesIn);
                    }
                    zos.closeEntry();
                }
            } // end if
        } // end for loop
    }
    
    /**
     * Zip one file
     * @param srcFile - source file
     * @param zos - ZipOutputStream
     * @throws IOException
     */
    private static void zipFile(File srcFile, ZipOutputStream zos) throws IOException {
        int bytesIn;
        byte[] readBuffer = new byte[8192];
        try(FileInputStream fis = new FileInputStream(srcFile)) {
            ZipEntry ze = new ZipEntry(srcFile.getName());

            zos.putNextEntry(ze);
            while ((bytesIn = fis.read(readBuffer)) > 0) {
                zos.write(readBuffer, 0, bytesIn);
            }
            zos.closeEntry();
        }
    }
   
    /**
     * check the file is a ZIP file by reading the zip file signature "PK\003\004".
     * @param zipFileName - the absolute path of the ZIP file
     * @return - true if file signature matches ZIP file else false
     * @throws IOException if file could not be read
     */
    public static boolean checkzipFile(String zipFileName) throws IOException
    {
        byte[] signature = new byte[ZIP_LOCAL_FILE_HEADER_SIGNATURE.length];
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(zipFileName))) {
            int read = bis.read(signature, 0, signature.length);
            if (read != signature.length) {
                return false;
            }
            return Arrays.equals(signature, ZIP_LOCAL_FILE_HEADER_SIGNATURE);
        }
    }
       
    /**
     * UnZip a zip file or a gz file to a destination file
     * @param zipFileName - Name of the zip file which is given as input
     * @param destinationFile - Expand the zip file to this location
     * @throws IOException
     */
    public static void unzipFile(String zipFileName, String destinationFile) throws IOException {
        int len = 0;
        byte[] readBuffer;
        boolean isZipFile = checkzipFile(zipFileName);

        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destinationFile))) {
            readBuffer = new byte[8192];

            // WHen unzipping a gz file, use GZIPInputStream instead of ZipInputStream
            // A GZIP file is different than a .ZIP! GZIP is simply a compressed stream of data using the gzip algorithm. 
            // A PKZIP archive can contain multiple files and uses the DEFLATE algorithm to compress them.
            if(isZipFile) {
                try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(zipFileName))) {
                    try(ZipInputStream zfis = new ZipInputStream(bis)) {
                        zfis.getNextEntry();                    
                        while ((len = zfis.read(readBuffer)) > 0) {
                            bos.write(readBuffer, 0, len);
                        }
                    }
                }
            }
            else {
                try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(zipFileName))) {
                    try(GZIPInputStream zfis = new GZIPInputStream(bis)) {              
                        while ((len = zfis.read(readBuffer)) > 0) {
                            bos.write(readBuffer, 0, len);
                        }
                    }
                }
            }           
        }
    }
    
 
    /**
     * Use when the caller has to read a zip file and pass its zip input stream and directory to extract all the files in the directory.
     * @param zin ZipInputStream - ZipInputStream of the zip file
     * @param unzipDirName - the root directory to write the files to.
     * @return Set<String> - the sub folders created
     * @throws Exception - if an error occurs while unzipping the file
     */
    public static Set<String> unzipFileToDir(ZipInputStream zin, String unzipDirName) throws Exception {
        
        File entryFile;
        String zipEntryName, zipEntryParentPath, zipEntryFileName;
        String destFileDirectory, destFilePath;

        File unzipDir = new File(unzipDirName);
         
        if (!unzipDir.exists()) {
            boolean created = unzipDir.mkdirs();
            if (!created) {
                log.log(Level.WARNING, "Failed to create {0}", unzipDir);
                return null;
            }
        }
        Set<String> ret = new HashSet<>();
        ZipEntry zentry;
        while ((zentry = zin.getNextEntry()) != null) {
            zipEntryName = zentry.getName();
            
            entryFile = new File(zipEntryName);
            zipEntryParentPath = entryFile.getParent();
            ret.add(zipEntryParentPath);
            
            zipEntryFileName = entryFile.getName();
            destFileDirectory = unzipDirName + File.separator + (zipEntryParentPath == null ? "" : File.separator + zipEntryParentPath);
            destFilePath = destFileDirectory + File.separator + zipEntryFileName;

            if (!zentry.isDirectory()) {
                // reject entries that would be written outside of the target directory
                if (!new File(destFilePath).getCanonicalPath().startsWith(unzipDir.getCanonicalPath() + File.separator)) {
                    throw new Exception("Entry is outside of the target dir:" + zipEntryName);
                }
                // create a directory which will cache all files
                File destDir = new File(destFileDirectory);                
                if (!destDir.exists()) {
                    boolean res = destDir.mkdirs();
                    if (!res) {
                        throw new Exception("Could not create directory:" + destFileDirectory);
                    }
                }
                else if (!destDir.isDirectory()) {
                    throw new Exception("Filepath exists but is not a directory:" + destFileDirectory);
                }
    
                try(FileOutputStream fileoutputstream = new FileOutputStream(destFilePath)) {
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = zin.read(buf, 0, 1024)) > -1) {
                        fileoutputstream.write(buf, 0, n);
                    }
                }
            }
        } // end while
        zin.close();
        return ret;
    }
    
    /**
     * Use to compress data
     * @param bytesToCompress - a byte array of data to compress
     * @return - a byte array of compressed data
     */
    public static byte[] compress(byte[] bytesToCompress) {
        
        Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION);
        compressor.setInput(bytesToCompress);
        compressor.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bytesToCompress.length);
        byte[] buf = new byte[bytesToCompress.length + 100];

        while (!compressor.finished()) {
            bos.write(buf, 0, compressor.deflate(buf));
        }

        try {
            bos.close();
        } catch (Exception ignored) {
        }
        compressor.end();
        return bos.toByteArray();
    }

    /**
     * Used to decompress data
     * @param compressedBytes - a compressed byte array of data
     * @return - an uncompressed byte array
     * an exception will throw if the data is not compressed 
     */
    public static byte[] decompress(byte[] compressedBytes) {

        if (compressedBytes == null) {
            return null;
        }

        Inflater decompressor = new Inflater();
        decompressor.setInput(compressedBytes);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(compressedBytes.length);
        byte[] buf = new byte[compressedBytes.length + 100];

        try {
            while (!decompressor.finished()) {
                int count = decompressor.inflate(buf);
                if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
                    throw new DataFormatException("Compressed data is incomplete");
                bos.write(buf, 0, count);
            }
        }

        catch (Exception e) {
            throw new RuntimeException(e);
        }

        try {
            bos.close();
        } catch (Exception ignored) {
        }
        decompressor.end();
        return bos.toByteArray();
    }

    
    /**
     * unzip the file to root (say /mnt/webhdfs/tmp) in a randomly named sub directory
     * Please note that unzipping is done if and only if zipFileLocation is a zip file (signature: PK\003\004)
     * @param zipFileName - the absolute path of the zip file to unzip
     * @param rootDirectory - the root directory where all the files are unzipped
     * @param deleteZip - delete zip file if true after unzip
     * @return - the directory object that holds all the files from the zip
     * @throws Exception - throws when there is an exception while unzipping the file
     */
    public static File unzipFileToTmpDir(String zipFileName, String rootDirectory, boolean deleteZip) throws Exception {

        File returnZip = null;
        boolean isZipFile = checkzipFile(zipFileName);
        if (!isZipFile) {
            System.out.println(zipFileName+ " is not a zip file; skipping...");
            return null;
        }
        System.out.println(zipFileName+ " is a zip file; processing...");
         
        // write each entry to a file
        File zipFile = new File(zipFileName);
        String fileName = zipFile.getCanonicalPath();
        try (FileInputStream in = new FileInputStream(fileName)) {
            try (ZipInputStream zin = new ZipInputStream(in)) {
                returnZip = unzipFileToTmpDir(zin, rootDirectory);
            }
        }
        if (deleteZip) {
            System.out.println("Deleting zip file: "+zipFile.getAbsolutePath());
            zipFile.delete();
        }
        return returnZip;
    }

    /**
     * Use this method when the caller wants to read a zip file. The caller has to pass the zip input stream and directory.
     * This method unzips a zip in a randomly named sub directory under the passed in directory.
     * @param zin - the zip input stream
     * @param rootDirectory -  The directory where the file needs to be unzipped 
     * @return - the directory object that holds all the files from the zip
     * @throws Exception - throws when there is an exception while unzipping the file
     */
    public static File unzipFileToTmpDir(ZipInputStream zin, String rootDirectory) throws Exception {
        
        File entryFile;
        String zipEntryName, zipEntryParentPath, zipEntryFileName;
        String destFileDirectory, destFilePath;

        String randomUid = UUID.randomUUID().toString();
        String unzipDirName = rootDirectory + File.separator + randomUid;
        System.out.println("unzipDirName=" + unzipDirName);

        File unzipDir = new File(unzipDirName);
         
        if (!unzipDir.exists()) {
            boolean created = unzipDir.mkdirs();
            if (!created) {
                log.log(Level.WARNING, "Failed to create {0}", unzipDir);
            }

            ZipEntry zentry = null;
            while ((zentry = zin.getNextEntry()) != null) {
                zipEntryName = zentry.getName();

                entryFile = new File(zipEntryName);
                zipEntryParentPath = entryFile.getParent();
                zipEntryFileName = entryFile.getName();
                destFileDirectory = unzipDirName + File.separator + (zipEntryParentPath == null ? "" : File.separator + zipEntryParentPath);
                destFilePath = destFileDirectory + File.separator + zipEntryFileName;

                if (!zentry.isDirectory()) {
                    // reject entries that would be written outside of the target directory
                    if (!new File(destFilePath).getCanonicalPath().startsWith(unzipDir.getCanonicalPath() + File.separator)) {
                        throw new Exception("Entry is outside of the target dir:" + zipEntryName);
                    }
                    // create a directory which will cache all files
                    File destDir = new File(destFileDirectory);                
                    if (!destDir.exists()) {
                        boolean res = destDir.mkdirs();
                        if (!res) {
                            throw new Exception("Could not create directory:" + destFileDirectory);
                        }
                    }
                    else if (!destDir.isDirectory()) {
                        throw new Exception("Filepath exists but is not a directory:" + destFileDirectory);
                    }

                    try(FileOutputStream fileoutputstream = new FileOutputStream(destFilePath)) {
                        byte[] buf = new byte[1024];
                        int n;
                        while ((n = zin.read(buf, 0, 1024)) > -1) {
                            fileoutputstream.write(buf, 0, n);
                        }
                    }
                }
            } // end while
            zin.close();
        }//end if !exists
        else {
            throw new Exception("Dir is not expected to exist:" + unzipDirName);
        }
        return unzipDir;
    }
}

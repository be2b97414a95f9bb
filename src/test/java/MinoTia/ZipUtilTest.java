package MinoTia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Zipping and expanding files with {@link ZipUtil} (jobs 15 to 18).
 */
public class ZipUtilTest {
	@TempDir
	Path tmp;

	/** Writes a text file, creating its parent directories. */
	private File write(Path path, String text) throws IOException {
		Files.createDirectories(path.getParent());
		Files.writeString(path, text);
		return path.toFile();
	}

	/** Job 15: only the files that match the pattern travel, and come back with their contents. */
	@Test
	public void zipsMatchingFilesOfDirectoryAndExpandsThem() throws Exception {
		Path source = tmp.resolve("source");
		write(source.resolve("a.csv"), "1,2\n");
		write(source.resolve("sub/b.CSV"), "3,4\n");
		write(source.resolve("notes.txt"), "skip me");

		File zip = ZipUtil.zipDirectoryToFile(source.toFile(), tmp.resolve("transfer").toString(), ".*\\.csv");
		assertEquals(tmp.resolve("transfer.zip").toFile(), zip);

		Path out = tmp.resolve("out");
		ZipUtil.unzipFileToDir(new ZipInputStream(new FileInputStream(zip)), out.toString());
		assertEquals("1,2\n", Files.readString(out.resolve("source/a.csv")));
		assertEquals("3,4\n", Files.readString(out.resolve("source/sub/b.CSV")));
		assertFalse(Files.exists(out.resolve("source/notes.txt")));
	}

	/** Job 16: a one-entry zip and a gzip file are both expanded into one file; only the zip is a zip. */
	@Test
	public void unzipFileExpandsZipAndGzip() throws Exception {
		File plain = write(tmp.resolve("data.csv"), "x,y\n1,2\n");
		File zip = ZipUtil.zipFile(plain);
		File gz = tmp.resolve("data.csv.gz").toFile();
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write("gzipped\n".getBytes(StandardCharsets.UTF_8));
		}

		assertTrue(ZipUtil.checkzipFile(zip.getPath()));
		assertFalse(ZipUtil.checkzipFile(gz.getPath()));
		assertFalse(ZipUtil.checkzipFile(plain.getPath()));

		ZipUtil.unzipFile(zip.getPath(), tmp.resolve("fromZip").toString());
		ZipUtil.unzipFile(gz.getPath(), tmp.resolve("fromGz").toString());
		assertEquals("x,y\n1,2\n", Files.readString(tmp.resolve("fromZip")));
		assertEquals("gzipped\n", Files.readString(tmp.resolve("fromGz")));
	}

	/** Job 17: an entry that would land outside the target directory is refused. */
	@Test
	public void unzipFileToDirRefusesEntryOutsideTarget() throws Exception {
		File zip = tmp.resolve("evil.zip").toFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("../evil.txt"));
			zos.write("bad".getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
		}
		Path target = tmp.resolve("target");
		Exception e = assertThrows(Exception.class,
				() -> ZipUtil.unzipFileToDir(new ZipInputStream(new FileInputStream(zip)), target.toString()));
		assertTrue(e.getMessage().contains("outside of the target dir"));
		assertFalse(Files.exists(tmp.resolve("evil.txt")));
	}

	/** Job 17: a zip goes into a new random sub-directory and may be deleted; a non-zip is left alone. */
	@Test
	public void unzipFileToTmpDirExpandsZipsOnly() throws Exception {
		File plain = write(tmp.resolve("in/report.csv"), "a\nb\n");
		assertNull(ZipUtil.unzipFileToTmpDir(plain.getPath(), tmp.toString(), true));
		assertTrue(plain.exists());

		File zip = ZipUtil.zipFile(plain);
		File dir = ZipUtil.unzipFileToTmpDir(zip.getPath(), tmp.resolve("root").toString(), true);
		assertEquals(tmp.resolve("root").toFile(), dir.getParentFile());
		assertEquals("a\nb\n", Files.readString(dir.toPath().resolve("report.csv")));
		assertFalse(zip.exists());
	}

	/** Job 18: compressed bytes decompress to the original bytes; truncated ones are refused, not waited on. */
	@Test
	public void compressThenDecompressGivesBytesBack() {
		byte[] data = "metrics,metrics,metrics,metrics\n".repeat(50).getBytes(StandardCharsets.UTF_8);
		byte[] packed = ZipUtil.compress(data);
		assertTrue(packed.length < data.length);
		assertArrayEquals(data, ZipUtil.decompress(packed));
		assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> assertThrows(RuntimeException.class, () -> ZipUtil.decompress(Arrays.copyOf(packed, packed.length / 2))));
	}
}

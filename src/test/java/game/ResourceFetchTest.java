package game;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ResourceFetchTest {
	@Test
	public void textsMissingFromTheJarAreFetchedFromTheResourceService() throws Exception {
		// the game's jar without txt.txt
		try (ZipFile jar = new ZipFile("target/Program.jar");
				ZipOutputStream lean = new ZipOutputStream(new FileOutputStream("target/Lean.jar"))) {
			for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				// Only txt.txt is dropped; every other entry is copied byte for byte under the
				// same name.
				if (entry.getName().equals("txt.txt")) continue;
				lean.putNextEntry(new ZipEntry(entry.getName()));
				lean.write(jar.getInputStream(entry).readAllBytes());
			}
		}
		Emulator.startServer();
		Emulator.start(Emulator.jadWith("MIDlet-Jar-URL", "Lean.jar"));
		Emulator.startToMenu();
		assertEquals("НОВЫЙ ГЕРОЙ", Emulator.row(0));
		assertEquals(new String(Files.readAllBytes(new File("src/main/resources/txt.txt").toPath()), "UTF-16").split("\r\n")[86],
				Emulator.call("unnamed.ResourceManager", "getText", 86));
	}
}

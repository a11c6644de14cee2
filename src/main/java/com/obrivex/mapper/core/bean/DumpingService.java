/*
 * Exports a layer's tiles into a zip file. dumpLayer first copies each default tile into a new
 * temp folder with a random name, relative to the working directory, naming each copy by its grid
 * point. It then zips every file in that folder into the destination. The folder is deleted
 * afterwards either way. The result is true on success; an IOException is logged and gives false.
 */
package com.obrivex.mapper.core.bean;

import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Tile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class DumpingService {

    private static final Logger log = LogManager.getLogger(DumpingService.class);

    public boolean dumpLayer(Layer layer, File destination) {
        File tempFolder = new File("temp" + Utils.getRandomString());
        try {
            prepareTempFolder(layer, tempFolder);
            doPack(tempFolder, destination);
            return true;
        } catch (IOException e) {
            log.error("Failed to dump layer: " + layer.getName());
        } finally {
            // The temp folder goes whether the dump worked or not.
            Utils.delete(tempFolder);
            tempFolder.delete();
        }
        return false;
    }

    private void prepareTempFolder(Layer layer, File tempFolder) throws IOException {
        // mkdir returns false if the folder already exists or cannot be made, so a name clash
        // stops the dump before any copy.
        if (!tempFolder.mkdir()) {
            throw new IOException("Failed to make temp directory");
        }

        for (Tile tile : layer.getDefaultTileList()) {
            // Example: a tile at point (3.7, 12.0) is copied as tile_3_12.png, because the int
            // cast drops the fraction.
            String newName = "tile_" + (int)tile.getPoint().getX() + "_" + (int)tile.getPoint().getY() + ".png";
            Files.copy(tile.getFile().toPath(), new File(tempFolder, newName).toPath());
        }
    }

    private void doPack(File tempFolder, File destination) throws IOException {
        try (ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(destination))) {
            // Every file in the temp folder becomes one entry named by the file's name, so the
            // archive has no subfolders.
            for (File tile : tempFolder.listFiles()) {
                try (FileInputStream fileStream = new FileInputStream(tile)) {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int len;
                    // The tile is read in 1024-byte chunks into memory and then written as one
                    // block into its entry.
                    while ((len = fileStream.read(buf, 0, buf.length)) != -1) {
                        byteStream.write(buf, 0, len);
                    }
                    ZipEntry entry = new ZipEntry(tile.getName());
                    zipStream.putNextEntry(entry);
                    zipStream.write(byteStream.toByteArray());
                }
            }
        } catch (IOException e) {
            // The partly written archive is deleted before the error is rethrown, and dumpLayer
            // then logs it and returns false.
            destination.delete();
            throw e;
        }
    }
}

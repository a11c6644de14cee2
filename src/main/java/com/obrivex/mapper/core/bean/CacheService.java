package com.obrivex.mapper.core.bean;

import com.obrivex.mapper.core.entity.Tile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javafx.scene.image.Image;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class CacheService {

    private static final Logger log = LogManager.getLogger();

    private Map<File, Image> tileCache;     // Images will be taken from cache
    private List<File> filesInProgress;     // If the image is loading the path to the file will be stored in the list
    private Map<File, String> md5HashCache; // It's used for file comparison

    public CacheService() {
        this.tileCache = new ConcurrentHashMap<>();
        this.filesInProgress = new ArrayList<>();
        this.md5HashCache = new ConcurrentHashMap<>();
    }

    /**
     * On a miss the file is loaded synchronously. The result is null and nothing is cached if the
     * file cannot be opened.
     */
    public Image getTileImage(File tile) {
        if (tileCache.containsKey(tile)) {
            return tileCache.get(tile);
        }
        return fillCache(tile);
    }

    public Image fillCache(File tile) {
        try (FileInputStream imageStream = new FileInputStream(tile.getAbsolutePath())) {
            Image image = new Image(imageStream);
            tileCache.put(tile, image);
            return image;
        } catch (IOException e) {
            log.error("Failed to open tile: " + tile.getAbsolutePath());
        }

        return null;
    }

    /**
     * drawImage - called right away if the image is already in the cache.
     * Otherwise the image is loaded in the background and put into the cache.
     *
     * refresh - called when the background loading is done.
     */
    public void drawImageInBackground(Tile tile, Consumer<Void> drawImage, Consumer<Void> refresh) {
        // drawImage receives no image; it is expected to read the cached one itself.
        Image image = tileCache.get(tile.getFile());
        if (image != null) {
            drawImage.accept(null);
        } else if (!filesInProgress.contains(tile.getFile())) {
            filesInProgress.add(tile.getFile());

            // The second argument makes JavaFX load in the background. The listener below reacts
            // only once progress reaches 1.
            Image newImage = new Image("file:" +tile.getFile().getAbsolutePath(), true);
            newImage.progressProperty().addListener((observable, oldValue, newValue) -> {
                log.info(Thread.currentThread());
                if (newValue.doubleValue() == 1f) {
                    filesInProgress.remove(tile.getFile());
                    // Keeps an image that getTileImage may have cached synchronously in the
                    // meantime.
                    if (!tileCache.containsKey(tile.getFile())) {
                        tileCache.put(tile.getFile(), newImage);
                    }
                    // Only the request that started the load gets refresh.
                    refresh.accept(null);
                }
            });
        }
    }

    public void removeFileEntry(File file) {
        tileCache.remove(file);
    }

    public String getMD5Hash(File file) {
        return md5HashCache.get(file);
    }

    public void putMD5Hash(File file, String hash) {
        md5HashCache.put(file, hash);
    }
}

/*
 * Finds where a layer's tiles line up with another layer by looking for a tile whose file content
 * hashes the same as a tile in a candidate layer. The one-layer findMatches tries the base layer,
 * then each cave level, then the session layers, and stops at the first layer that matches. The
 * two-layer form walks every tile pair, reports progress on the UITask, and turns the matched pair
 * into an offset. Hashes come from CacheService and are computed and stored there on a miss. A
 * pixel-by-pixel comparison is also available, but matchTiles uses only the hash test.
 */
package com.obrivex.mapper.core.bean;

import com.obrivex.mapper.core.Constants;
import com.obrivex.mapper.core.Utils;
import com.obrivex.mapper.core.entity.CaveLevel;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.Tile;
import com.obrivex.uiextension.multithreading.UITask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MapMatchingService {

    @Autowired
    private ProjectService projectService;

    @Autowired
    private CacheService cacheService;

    /**
     * MD5 hex strings that are never counted as a match when they belong to the first tile; the
     * list is filled once, after injection.
     */
    private List<String> invalidHashes;

    @PostConstruct
    public void postConstruct() {
        invalidHashes = new ArrayList<>();
        invalidHashes.add("27166B2B1B679C54E00649A56A574BEB");
        invalidHashes.add("F51C03F2A5717E8634737234D7444956");
        invalidHashes.add("2FE2C64C739FFB1D6A9FBDFBC9FA6DD3");
        invalidHashes.add("07BC2852AEB1A4DB3261079A41D58186");
        invalidHashes.add("25CE0AC0EE4A998E53B4743D02FC58FD");
        invalidHashes.add("602AC2F9147D9B81357E347767648CFB");
        invalidHashes.add("AD2A60C3275CA6779FB175EE3FB21460");
        invalidHashes.add("E90B2DB63415D74804FF2D6927AA5B11");
        invalidHashes.add("F51C03F2A5717E8634737234D7444956");
    }

    /**
     * Returns the offset from the first layer that matches, or null if none does. getSessionList
     * already leaves out layers marked for delete, and the layer itself is skipped so it cannot
     * match its own tiles.
     */
    public Point2D findMatches(UITask task, Layer layer) {
        Layer base = projectService.getBase();
        task.updateMessage("Finding matches in base layer");
        Point2D result = findMatches(task, layer, base);
        if(result != null) {
            return result;
        }
        task.updateMessage("Finding matches in cave layers");
        for (CaveLevel level : CaveLevel.values()) {
            result = findMatches(task, layer, projectService.getCave(level));
            if(result != null) {
                return result;
            }
        }
        task.updateMessage("Finding matches in session layers");
        for (Layer session : projectService.getSessionList()) {
            if(layer.equals(session)) {
                continue;
            }
            result = findMatches(task, layer, session);
            if(result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Pairs are tried in tile-list order, with the first layer's tile in the outer loop, so the
     * result comes from the first matching pair found. An empty tile list on either side gives
     * null without touching progress.
     */
    public Point2D findMatches(UITask task, Layer firstLayer, Layer secondLayer) {
        List<Tile> first = firstLayer.getDefaultTileList();
        List<Tile> second = secondLayer.getDefaultTileList();
        if(first.size() == 0 || second.size() == 0) {
            return null;
        }
        long max = first.size() * second.size();
        long done = 0L;
        for (Tile tileFirst : first) {
            for (Tile tileSecond : second) {
                // Progress advances once per compared pair, out of first.size() * second.size(),
                // starting at 0.
                task.updateProgress(done++, max);
                if(matchTiles(tileFirst, tileSecond)) {
                    // The offset is (second point + second increment) minus (first point + first
                    // increment). A first tile at (3,4) with increment (0,0) and a second tile at
                    // (10,10) with increment (2,0) give (12,10) - (3,4) = (9,6).
                    return tileSecond.getPoint().add(secondLayer.getIncrement()).subtract(tileFirst.getPoint().add(firstLayer.getIncrement()));
                }
            }
        }
        return null;
    }

    public boolean matchTiles(Tile tileFirst, Tile tileSecond) {
        return matchTilesByMD5(tileFirst.getFile(), tileSecond.getFile());
    }


    /**
     * Counts the pixels over TILE_SIZE by TILE_SIZE whose ARGB values are equal in both cached
     * images, divides the count by 10000.0, and reports a match when the result is above
     * MATCHING_LIMIT.
     */
    public boolean matchTilesByPixel(File fileFirst, File fileSecond) {
        Image first = cacheService.getTileImage(fileFirst);
        Image second = cacheService.getTileImage(fileSecond);
        int count = 0;
        for (int x = 0; x < Constants.TILE_SIZE; x++) {
            for (int y = 0; y < Constants.TILE_SIZE; y++) {
                if(first.getPixelReader().getArgb(x, y) == second.getPixelReader().getArgb(x, y)) {
                    count++;
                }
            }
        }
        return count / 10000.0 > Constants.MATCHING_LIMIT;
    }

    public boolean matchTilesByMD5(File fileFirst, File fileSecond) {
        // A missing file on either side is never a match.
        if(fileFirst == null || fileSecond == null) {
            return false;
        }
        String firstMD5 = cacheService.getMD5Hash(fileFirst);
        // A hash missing from the cache is computed once and stored, so later comparisons against
        // the same file reuse it.
        if(firstMD5 == null) {
            firstMD5 = Utils.calculateMD5(fileFirst);
            cacheService.putMD5Hash(fileFirst, firstMD5);
        }
        String secondMD5 = cacheService.getMD5Hash(fileSecond);
        if(secondMD5 == null) {
            secondMD5 = Utils.calculateMD5(fileSecond);
            cacheService.putMD5Hash(fileSecond, secondMD5);
        }
        // A null hash on either side, or a first hash found in invalidHashes, gives false before
        // the two strings are compared.
        return !(firstMD5 == null || secondMD5 == null || invalidHashes.contains(firstMD5)) && firstMD5.equals(secondMD5);
    }

}

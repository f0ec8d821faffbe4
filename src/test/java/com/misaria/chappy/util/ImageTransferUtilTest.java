/*
 * Tests ImageTransferUtil's bounds reading, loading, scaling and file naming on real PNG files.
 * image() writes them into a JUnit temporary folder, which is created again for each test.
 */
package com.misaria.chappy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageTransferUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes an all-black RGB PNG named after its size. Two calls with the same size in one test
     * fail, because newFile refuses a name that already exists.
     */
    private String image(int width, int height) throws Exception {
        File file = folder.newFile(width + "x" + height + ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    @Test
    public void boundsOfRealFileAndNullForMissingOrNonImage() throws Exception {
        BitmapFactory.Options bounds = ImageTransferUtil.getBitmapLoadBounds(image(300, 200));
        assertEquals(300, bounds.outWidth);
        assertEquals(200, bounds.outHeight);
        assertNull(ImageTransferUtil.getBitmapLoadBounds(folder.getRoot() + "/missing.jpg"));
        assertNull(ImageTransferUtil.getBitmap(folder.getRoot() + "/missing.jpg"));
        assertNull(ImageTransferUtil.getBitmap(null));
        // A remote URL, unlike a local path, is expected to give no bitmap.
        assertNull(ImageTransferUtil.getCompressBitmap("http://files.example/a.jpg"));
    }

    @Test
    public void compressionFitsDefaultBoundKeepingProportionsAndLeavesSmallImages() throws Exception {
        // 1224x3264 becomes 306x816 and 2448x816 becomes 612x204, so both are divided by 4 with
        // their proportions kept. 100x50 is small enough to stay as it is.
        Bitmap big = ImageTransferUtil.getCompressBitmap(image(1224, 3264));
        assertEquals(306, big.getWidth());
        assertEquals(816, big.getHeight());
        Bitmap wide = ImageTransferUtil.getCompressBitmap(image(2448, 816));
        assertEquals(612, wide.getWidth());
        assertEquals(204, wide.getHeight());
        Bitmap small = ImageTransferUtil.getCompressBitmap(image(100, 50));
        assertEquals(100, small.getWidth());
        assertEquals(50, small.getHeight());
    }

    @Test
    public void thumbnailLongerSideIsThumbnailSize() throws Exception {
        // 400x200 gives a width of THUMBNAIL_SIZE and a height of half that, so the longer side is
        // the one fitted.
        Bitmap thumb = ImageTransferUtil.getThumbnail(image(400, 200));
        assertEquals(ApplicationConstant.THUMBNAIL_SIZE, thumb.getWidth());
        assertEquals(ApplicationConstant.THUMBNAIL_SIZE / 2, thumb.getHeight());
    }

    @Test
    public void filenameWithoutNameReservesUniqueFileInCreatedFolder() {
        // The a/b folders do not exist yet. A null name must create them and reserve a real file,
        // and two calls must give different paths. A given name is simply joined to the folder as
        // an absolute path.
        String dir = folder.getRoot() + "/a/b/";
        String first = ImageTransferUtil.getFilename(null, dir);
        String second = ImageTransferUtil.getFilename(null, dir);
        assertTrue(new File(first).exists());
        assertTrue(!first.equals(second));
        assertEquals(new File(dir, "x.jpg").getAbsolutePath(), ImageTransferUtil.getFilename("x.jpg", dir));
    }
}

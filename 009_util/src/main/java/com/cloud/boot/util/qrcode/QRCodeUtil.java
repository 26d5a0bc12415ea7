/*
 * Creates QR code images with ZXing and composes images with Java 2D. encodeImg renders a 300×300
 * code. encodeImgLogo pastes a logo over the centre of a code read from a file, and encodeOtherImg
 * pastes a code onto the centre of a background image. Both composers first copy the base image
 * into a new RGB image, then draw the overlay through draw. Results are returned in memory, and
 * nothing is written to disk.
 */
package com.cloud.boot.util.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 二维码
 */
public class QRCodeUtil {

    private static final int size = 300;

    /**
     * 生成二维码图片
     */
    public static BufferedImage encodeImg(String contents) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A margin of 1 keeps the quiet zone around the code narrow.
        hints.put(EncodeHintType.MARGIN, 1);
        // 中间可放logo, 用最高纠错级别
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        try {
            // Content that can't be encoded, such as text too long for level H at this size,
            // becomes an unchecked IllegalArgumentException.
            return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, size, size, hints));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 二维码中间加logo
     */
    public static BufferedImage encodeImgLogo(File qrFile, File logoFile) throws IOException {
        BufferedImage qr = ImageIO.read(qrFile);
        // The new image starts as all zeros with no alpha channel, so transparent parts of the
        // source come out black.
        BufferedImage image = new BufferedImage(qr.getWidth(), qr.getHeight(), BufferedImage.TYPE_INT_RGB);
        draw(image, qr, 0, 0, -1);
        // The logo takes a fifth of the code's width. Example: on a 300-pixel code the logo is
        // 60×60 and is placed at (120, 120).
        int logoSize = image.getWidth() / 5;
        draw(image, ImageIO.read(logoFile), (image.getWidth() - logoSize) / 2, (image.getHeight() - logoSize) / 2, logoSize);
        return image;
    }

    /**
     * 二维码合成到底图中间
     */
    public static BufferedImage encodeOtherImg(File mainFile, File qrFile, int qrSize) throws IOException {
        BufferedImage main = ImageIO.read(mainFile);
        BufferedImage image = new BufferedImage(main.getWidth(), main.getHeight(), BufferedImage.TYPE_INT_RGB);
        draw(image, main, 0, 0, -1);
        // Centred by integer division: a 500×400 background with qrSize 200 puts the code at (150,
        // 100). A qrSize larger than the background gives negative offsets, and the code is
        // clipped.
        draw(image, ImageIO.read(qrFile), (main.getWidth() - qrSize) / 2, (main.getHeight() - qrSize) / 2, qrSize);
        return image;
    }

    private static void draw(BufferedImage target, BufferedImage source, int x, int y, int drawSize) {
        Graphics2D g = target.createGraphics();
        // A negative size draws the source at its own size. Otherwise the source is scaled to a
        // drawSize square, which stretches non-square sources.
        if (drawSize < 0) {
            g.drawImage(source, x, y, null);
        } else {
            g.drawImage(source, x, y, drawSize, drawSize, null);
        }
        // Disposing releases the graphics context created for this single draw.
        g.dispose();
    }
}

/*
 * Draws QR code images into a folder under the web application's real path, found through the
 * current request, and returns the written file's path relative to it. writeToJpg writes the QR
 * code as orderId.png and can overlay a logo. writeEwmTOOtherImg copies a base image to
 * orderId.jpg, writes the QR code to a temporary "copy" file, merges the two at size 200 and then
 * deletes the temporary file. Both methods strip slashes from savePath and call isInside before
 * writing, so a file whose canonical path falls outside the folder is refused.
 */
package com.cloud.boot.weixin.util;

import com.cloud.boot.applicationcontext.init.BeanContextHolder;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.logs.LogUtil;
import com.cloud.boot.util.qrcode.QRCodeUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.aspectj.util.FileUtil;

/**
 * 生成微信二维码
 */
public class WXQRCode {

	/**
	 * A static base folder shared by all instances; it is appended after any savePath.
	 */
	private static String path = "";

	public String writeToJpg(String savePath, String contents, String orderId,String logoPath) {
		// Returns null when there is no current request, contents or orderId.
		if (TypeConvert.isNull(BeanContextHolder.getRequest(), contents, orderId)) {
			return null;
		}
		String paths = path;// 保存路径
		String fileName = orderId + ".png";// 文件名称
		// Slashes are removed so savePath acts as one folder name, e.g. "a/b" becomes "ab" and
		// "../x" becomes "..x".
		if (null != savePath && savePath.length() > 0) {
			if (savePath.contains("/"))
				savePath = savePath.replace("/", "");
			if (savePath.contains("\\"))
				savePath = savePath.replace("\\", "");
			paths = savePath + "/" + path;
		}
		String dirPath = BeanContextHolder.getRequest().getRealPath(paths);
		File file = new File(dirPath, fileName);
		// An orderId containing path parts, e.g. "../x", resolves outside dirPath and yields null.
		if (!isInside(dirPath, file)) {
			return null;
		}
		if (!file.exists()) {
			file.mkdirs();// 创建保存路径
		}

		BufferedImage image = QRCodeUtil.encodeImg(contents);
		try {
			ImageIO.write(image, "PNG", file);// 写入文件
			
			//如果有logo处理
			if(!TypeConvert.isNull(logoPath)){
				File logoFile=new File(logoPath);
				ImageIO.write(QRCodeUtil.encodeImgLogo(file, logoFile), "PNG", file);// 写入文件
			}
			
			// Joined with no separator added, since paths is expected to carry its own.
			return paths + fileName;
		} catch (IOException e) {
			LogUtil.error(e.getMessage());
			return null;
		} finally {
			// Releases the image's resources whether the write succeeded or not.
			image.flush();
		}
	}
	
	/**
	 * 将二维码合成到指定图片上
	 * @param savePath 保存目录
	 * @param contents 二维码内容
	 * @param orderId 订单号，用作文件名
	 * @param mainPath 底图路径
	 * @return 生成图片的相对路径
	 * @throws IOException 复制底图失败
	 */
	public String writeEwmTOOtherImg(String savePath, String contents, String orderId,String mainPath) throws IOException {
		if (TypeConvert.isNull(BeanContextHolder.getRequest(), contents, orderId,mainPath)) {
			return null;
		}
		String paths = path;// 保存路径
		String fileName = orderId + ".jpg";// 文件名称
		String qrFileName = "copy"+ orderId + ".jpg";// 临时二维码文件名称
		
		if (null != savePath && savePath.length() > 0) {
			if (savePath.contains("/"))
				savePath = savePath.replace("/", "");
			if (savePath.contains("\\"))
				savePath = savePath.replace("\\", "");
			paths = savePath + "/" + path;
		}
		String dirPath = BeanContextHolder.getRequest().getRealPath(paths);
		File file = new File(dirPath, fileName);
		if (!isInside(dirPath, file) || !isInside(dirPath, new File(dirPath, qrFileName))) {
			return null;
		}
		if (!file.exists()) {
			file.mkdirs();// 创建保存路径
		}

		// Writes a placeholder QR image to the target and ignores any write error; the copy on the
		// next step replaces its content with the base image.
		BufferedImage image = QRCodeUtil.encodeImg("1");
		try {
			 ImageIO.write(image, "jpg", file);
		} catch (IOException e) {}

		// Any IOException here propagates to the caller rather than returning null.
		FileUtil.copyFile(new File(mainPath), file);
		image = QRCodeUtil.encodeImg(contents);

		File qrFile = new File(dirPath, qrFileName);
		if (!qrFile.exists()) {
			qrFile.mkdirs();// 创建保存路径
		}
		
		try {
			 ImageIO.write(image, "jpg", qrFile);//写入二维码
			 ImageIO.write(QRCodeUtil.encodeOtherImg(file, qrFile, 200), "jpg", file);//合成二维码
			 // The temporary file is deleted only on success; after an IOException it stays on
			 // disk.
			 qrFile.delete();//删除二维码
			return paths + fileName;
		} catch (IOException e) {
			LogUtil.error(e.getMessage());
			return null;
		}
	}

	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops "/a/bc" from passing as
	 * inside "/a/b". A null dirPath is treated as the working directory, and a resolution error
	 * counts as outside.
	 */
	private static boolean isInside(String dirPath, File file) {
		try {
			String base = new File(dirPath == null ? "" : dirPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			LogUtil.error(e.getMessage());
			return false;
		}
	}
	
}

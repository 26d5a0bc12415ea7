/*
 * Fills FreeMarker templates with a data map and writes the output as a UTF-8 .doc file.
 * getTemplateContent takes a template file, writes under the web application's real path for
 * /freemarker/temp with a short random name, and returns the full path. createWord takes a
 * template folder and name, writes under that folder, and returns only the file name. Template
 * lookup and IO failures while filling are rethrown as IllegalStateException.
 */
package com.cloud.boot.util.freemarker;

import com.cloud.boot.util.logs.LogUtil;
import com.cloud.boot.util.uuid.JUUID;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class FreemarkerUtil {
    private static Configuration configuration = null;
    private static final String freemarker = "/freemarker/temp";

    static {
        // One Configuration is shared by all callers. Each method resets its template directory
        // and loads its template while holding the Configuration's lock.
        configuration = new Configuration();
        // Templates are read as UTF-8 unless a template declares its own encoding.
        configuration.setDefaultEncoding("UTF-8");
    }

    /**
     * 根据模板和封装好的数据生成填充后的文件
     *
     * @param request http请求
     * @param file    模板
     * @param dataMap 数据
     * @return 生成文件的路径
     */
    public String getTemplateContent(HttpServletRequest request, File file, Map<String, Object> dataMap) {
        Template template = null;

        // Setting the directory and fetching the template must share the lock, or a concurrent
        // call could switch the directory in between and load from the wrong folder.
        synchronized (configuration) {
            try {
                // For a bare file name, getParent() is null, and new File(null) throws
                // NullPointerException.
                configuration.setDirectoryForTemplateLoading(new File(file.getParent()));
            } catch (IOException e2) {
                throw new IllegalStateException(e2);
            }
            // 获取模板
            try {
                template = configuration.getTemplate(file.getName());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // getRealPath maps the web path to a directory on disk, and the generated file is placed
        // there.
        String outPath = request.getRealPath(freemarker);
        File outFile = new File(outPath);
        if (!outFile.exists()) {
            outFile.mkdirs();
        }
        // Each call gets a fresh short UUID name, so concurrent calls write separate files.
        String outName = JUUID.getShortUUID() + ".doc";
        outFile = new File(outPath, outName);
        // A failed createNewFile is only printed; the FileOutputStream below creates or truncates
        // the file anyway.
        if (!outFile.exists()) {
            try {
                outFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Writer out = null;
        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(outFile);
            OutputStreamWriter oWriter = null;
            try {
                oWriter = new OutputStreamWriter(fos, "UTF-8");
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
            out = new BufferedWriter(oWriter);
        } catch (FileNotFoundException e1) {

            e1.printStackTrace();
        }

        // 生成文件
        try {
            try {
                // The streams are closed whether or not processing fails, and a failure reaches the caller.
                template.process(dataMap, out);
            } finally {
                // Closing the BufferedWriter flushes it and closes the wrapped stream, so the
                // later close on fos has no further effect.
                out.close();
                fos.close();
            }
        } catch (TemplateException | IOException e) {

            throw new IllegalStateException(e);
        }
        // The returned path is joined with "/" and is not checked for existence.
        return outPath + "/" + outName;
    }


    /**
     * 根据模板和封装好的数据创建word
     *
     * @param file    文件夹
     * @param ftlName 模板
     * @param dataMap 数据
     * @param outName 输出文件名
     * @return 生成的文件名
     */
    public String createWord(File file, String ftlName, Map<String, Object> dataMap, String outName) {
        Template t = null;

        synchronized (configuration) {
            try {
                // Here the folder itself is the template directory, while getTemplateContent uses
                // the parent of a template file.
                configuration.setDirectoryForTemplateLoading(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // 获取模板
            try {
                // 读取模版文件夹下面的模版文件
                t = configuration.getTemplate(ftlName);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // 确定输出文件夹以及文件名
        String outPath = file.getPath() + "/" + freemarker;
        File outFile = new File(outPath);
        if (!outFile.exists()) {
            outFile.mkdirs();
        }
        // Without a name, a full UUID is used. A given name that already exists is overwritten,
        // because FileOutputStream truncates it.
        if (null == outName) {
            outName = JUUID.generateUUID() + ".doc";
        }
        outFile = new File(outPath, outName);
        if (!outFile.exists()) {
            try {
                outFile.createNewFile();
            } catch (IOException e) {
                LogUtil.error(e.getMessage());
            }
        }

        Writer out = null;
        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(outFile);
            OutputStreamWriter oWriter = null;
            try {
                oWriter = new OutputStreamWriter(fos, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.error(e.getMessage());
            }
            out = new BufferedWriter(oWriter);
        } catch (FileNotFoundException e1) {
            LogUtil.error(e1.getMessage());
        }

        // 生成文件
        try {
            // The streams are closed whether or not processing fails, and a failure reaches the caller.
            try {
                t.process(dataMap, out);
            } finally {
                out.close();
                fos.close();
            }
        } catch (TemplateException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Only the name is returned; callers join it with the folder and the freemarker subpath to
        // locate the file.
        return outName;
    }
}

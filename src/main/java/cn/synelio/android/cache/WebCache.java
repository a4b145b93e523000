/*
 * Keeps cached web files on disk in two directories: files are first written to the temp
 * directory, then moved into the cache directory by promoteTempToCache. cacheKey turns each URL
 * into one file name by stripping the base URL and the query and replacing slashes, so every
 * URL-taking method finds the same file for the same page. The instance must be created with
 * getInstance(Context) before the context-free getInstance is used.
 */
package cn.synelio.android.cache;

import android.content.Context;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.CacheDirs;
import cn.synelio.android.util.FileUtils;
import cn.synelio.android.util.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.util.regex.PatternSyntaxException;

/**
 * 网页缓存管理
 * <p>
 * webCacheDir：已下载完成的缓存文件目录<br>
 * tempCacheDir：下载中的临时文件目录
 */
public class WebCache {

    private static WebCache instance = null;

    private File webCacheDir;
    private File tempCacheDir;

    public static WebCache getInstance() {
        return instance;
    }

    public static WebCache getInstance(Context context) {
        if (null == instance) {
            instance = new WebCache(context);
        }

        return instance;
    }

    public Context context;

    private WebCache(Context context) {
        this.context = context;

        String rootPath = "";
        // With env 0 files live under the app's private files directory; every other env uses the
        // CacheDirs root.
        if (ApiUrls.env == 0) {
            rootPath = context.getFilesDir().getAbsolutePath();
        } else {
            rootPath = CacheDirs.getRootDir().getAbsolutePath();
        }

        // web缓存目录
        webCacheDir = new File(rootPath + "/" + "webcache");

        // 临时目录
        tempCacheDir = new File(rootPath + "/" + "tempwebcache");

        // mkdir creates only the last directory level, so rootPath must already exist; its result
        // is not checked.
        if (!webCacheDir.exists()) {
            webCacheDir.mkdir();
        }

        if (!tempCacheDir.exists()) {
            tempCacheDir.mkdir();
        }
    }

    /**
     * 读取缓存文件
     */
    public InputStream openStream(String url) {
        String cacheKey = cacheKey(url);
        return FileUtils.readFileAsStream(webCacheDir, cacheKey);
    }

    /**
     * The base URL is passed to split as a regular expression; an invalid pattern is logged and
     * null is returned. Example with base B: B/v1//view/index.html?x=1 becomes
     * /v1/view/index.html, after cutting at ? and collapsing the double slash.
     */
    public static String normalizeUrl(String url) {
        try {
            if (url.contains(AppSettings.getInstance().getBaseUrl())) {
                url = url.split(AppSettings.getInstance().getBaseUrl(), -1)[1];
            }

            // 去除? 后面所有参数
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }

            // 去除多余的/
            url = url.replaceAll("/{2,}", "/");

            return url;
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
            LogUtils.info("exception url: " + url);
        }
        return null;
    }

    /**
     * 缓存文件键,缓存文件名称
     */
    public String cacheKey(String url) {
        // 对url标准化
        url = normalizeUrl(url);

        // 缓存文件名称：
        url = url.replace('/', '_');

        return url;
    }

    /**
     * 获取临时文件的存储路径
     */
    public String tempFilePath(String url) {
        String key = cacheKey(url);

        // This is the same path promoteTempToCache reads from, so a file written here can later be
        // moved into the cache.
        return tempCacheDir.getAbsolutePath() + File.separator + key;
    }

    public void deleteCached(String url) {
        String key = cacheKey(url);

        File file = new File(webCacheDir, key);
        // Only a plain file is removed; a directory at that path is left in place.
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    public void deleteTemp(String url) {
        String key = cacheKey(url);

        File file = new File(tempCacheDir, key);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * 是否已经存在缓存文件
     */
    public boolean isCached(String url) {
        String key = cacheKey(url);
        File cacheFile = new File(webCacheDir, key);
        return cacheFile.exists() && cacheFile.isFile();
    }

    public boolean isTempCached(String url) {
        String key = cacheKey(url);
        File cacheFile = new File(tempCacheDir, key);
        return cacheFile.exists() && cacheFile.isFile();
    }

    /**
     * 将临时文件提升为缓存文件
     *
     * @return 成功返回true，不存在或发生错误返回false
     */
    public boolean promoteTempToCache(String url) {
        String key = cacheKey(url);
        String tempFile = tempCacheDir.getAbsolutePath() + File.separator + key;
        String cacheFile = webCacheDir.getAbsolutePath() + File.separator + key;

        File file = new File(tempFile);
        if (file.exists() && file.isFile()) {
            File nCacheFile = new File(cacheFile);

            // The renameTo result is returned as is; on false the temp file stays where it was.
            return file.renameTo(nCacheFile);
        } else {
            return false;
        }
    }


    /**
     * Depth-first: children are deleted before their directory, because a directory must be empty
     * to be deleted. A missing path is only logged.
     */
    public void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();

                for (File f : files) {
                    deleteRecursively(f);
                }
            }

            file.delete();
        } else {
            LogUtils.error("delete file no exists " + file.getAbsolutePath());
        }
    }

    /**
     * Deletes the temp directory itself as well as its contents, and nothing here recreates it;
     * only the constructor creates it, once.
     */
    public void clearTemp() {
        deleteRecursively(tempCacheDir);
    }

}

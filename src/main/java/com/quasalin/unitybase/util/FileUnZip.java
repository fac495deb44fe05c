/*
 * Extracts a ZIP archive into a folder on one shared background thread and reports start,
 * per-entry progress, success or failure to a listener. Every public entry point hands the work to
 * unZiping through the static one-thread pool, so jobs from all instances run one after another in
 * the order they were queued. The worker never calls the listener directly. It posts START,
 * PUBLISH, SUCCESS or ERROR messages to the instance's Handler, which turns them back into
 * listener calls on the thread whose Looper that Handler uses. Each entry path is checked against
 * the target folder before anything is written, and file entries are named through
 * getRealFileName, which also creates their parent folders.
 */
package com.quasalin.unitybase.util;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class FileUnZip {

    /**
     * Message codes shared by the worker and the Handler; each fixes how msg.obj is read: a count
     * for START and SUCCESS, "total done" text for PUBLISH, and error text for ERROR.
     */
    private final static int START   = 0x01; // 解压开始
    private final static int PUBLISH = 0x02; // 解压进度
    private final static int ERROR   = 0x03; // 解压出错
    private final static int SUCCESS = 0x04; // 解压成功

    /**
     * Built once per instance; the guard in InitHandler keeps a second call from replacing it.
     */
    private Handler handler = null;

    /**
     * Static, so all instances share one worker thread and one job queue.
     */
    private static ExecutorService mThreadPool = Executors.newFixedThreadPool(1); // 单线程池

    /**
     * Read only when a message is handled, so a listener set through setOnUnZipListener after
     * unZipFile still receives the messages that are not yet delivered.
     */
    private OnUnZIPListener mListener;

    public FileUnZip() {
        InitHandler();
    }

    public FileUnZip(OnUnZIPListener listener) {
        InitHandler();
        mListener = listener;
    }

    /**
     * The listener is stored before extraction is queued, so the first message already finds it.
     */
    public FileUnZip(String zipFilePath, String folderPath, OnUnZIPListener listener) {
        InitHandler();
        mListener = listener;
        unZipFile(zipFilePath, folderPath);
    }

    private void InitHandler() {
        if (handler != null) return;
        // Handler() with no Looper argument binds to the Looper of the constructing thread, so the
        // object has to be created on a thread that has one, and the listener calls run there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case START:
                        mListener.onStart(Integer.parseInt(msg.obj.toString()));
                        break;
                    case PUBLISH:
                        // The payload is "total done" and onPublish takes the done count first:
                        // "12 3" becomes onPublish(3, 12).
                        String[] result = msg.obj.toString().split(" ");
                        mListener.onPublish(Integer.parseInt(result[1]), Integer.parseInt(result[0]));
                        break;
                    case ERROR:
                        mListener.onError(String.valueOf(msg.obj));
                        break;
                    case SUCCESS:
                        mListener.onSuccess(Integer.parseInt(msg.obj.toString()));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    // 关闭
    public static void closeZipThread() {
        if (mThreadPool != null) {
            // shutdownNow interrupts the running job and drops queued ones; the pool is static, so
            // this affects every instance.
            mThreadPool.shutdownNow();
        }
    }

    /**
     * Maps an entry name to a File under baseDir, splitting on "/" as ZIP names do. For
     * "a/b/c.txt" and baseDir "/out", it creates /out/a/b if missing and returns /out/a/b/c.txt; a
     * name with no "/" is resolved straight under baseDir, with no folder creation and no
     * re-decoding.
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        String[] dirs = absFileName.split("/");
        File ret = new File(baseDir);
        String substr = null;
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                substr = dirs[i];
                ret = new File(ret, substr);
            }
            if (!ret.exists()) ret.mkdirs();
            substr = dirs[dirs.length - 1];
            try {
                // Only the last path segment is re-read: a name read as ISO-8859-1 is decoded as
                // UTF-8. A name already decoded, which ISO-8859-1 can't hold or whose bytes aren't
                // UTF-8, stays as it is. Parent directory names are left as they are.
                substr = StandardCharsets.UTF_8.newDecoder()
                        .decode(StandardCharsets.ISO_8859_1.newEncoder().encode(CharBuffer.wrap(substr))).toString();
            } catch (CharacterCodingException e) {
            }
            ret = new File(ret, substr);
            return ret;
        }

        ret = new File(ret, absFileName);
        return ret;
    }

    private void unZiping(String zipFilePath, String folderPath, Handler handler) {
        try {
            // 判断目标路径是否存在，不存在则创建相应文件夹
            if (!folderPath.isEmpty() && !new File(folderPath).exists()) {
                new File(folderPath).mkdirs();
            }

            // 获取ZIP文件
            File zipFile = new File(zipFilePath);
            // If the archive can't be opened, the catch blocks send ERROR with no START message
            // before it.
            ZipFile zf = new ZipFile(zipFile);

            // n is the entry count, directories included, and i counts entries handled, so a full
            // run ends with a PUBLISH whose done count equals n.
            int i = 0, n = zf.size();

            // 计算总文件数，并发送总文件数回调
            Message msg = Message.obtain();
            msg.what = START;
            msg.obj = n;
            handler.sendMessage(msg);


            // 遍历ZIP文件内容
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                // 获取zip中的文件或文件夹
                ZipEntry entry = entries.nextElement();
                // 条目路径必须位于目标文件夹内
                if (!isInsideFolder(folderPath, entry.getName())) {
                    zf.close();
                    throw new ZipException("Invalid zip entry: " + entry.getName());
                }
                // 如果是文件夹，则新建文件夹
                if (entry.isDirectory()) {
                    // Directory entries are created from the raw entry name, unlike file entries,
                    // which go through getRealFileName.
                    new File(folderPath + File.separator + entry.getName()).mkdirs();
                    i++;

                    // 解压进度回调
                    msg = Message.obtain();
                    msg.what = PUBLISH;
                    msg.obj = n + " " + i;
                    handler.sendMessage(msg);

                    continue;
                }

                // FileOutputStream creates or truncates the target; getRealFileName has already
                // made its parent folders.
                OutputStream os = new BufferedOutputStream(new FileOutputStream(getRealFileName(folderPath, entry.getName())));
                InputStream is = new BufferedInputStream(zf.getInputStream(entry));

                byte[] buffer = new byte[1024];
                int l;
                while ((l = is.read(buffer, 0, 1024)) != -1) {
                    os.write(buffer, 0, l);
                }

                is.close();
                os.close();

                i++;

                // 解压进度回调,每解压一个文件就回调一次
                msg = Message.obtain();
                msg.what = PUBLISH;
                msg.obj = n + " " + i;
                handler.sendMessage(msg);
            }

            zf.close();

            // 解压成功回调
            msg = Message.obtain();
            msg.what = SUCCESS;
            msg.obj = n;
            handler.sendMessage(msg);
        } catch (ZipException e) {
            // 解压失败回调
            Message msg = Message.obtain();
            msg.what = ERROR;
            msg.obj = e.getMessage();

            handler.sendMessage(msg);
        } catch (IOException e) {
            // 解压失败回调
            Message msg = Message.obtain();
            msg.what = ERROR;
            msg.obj = e.getMessage();

            handler.sendMessage(msg);
        }
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the check. The separator
     * appended to the base keeps a sibling with the same prefix out: with base /data/out,
     * "../outside/x" resolves to /data/outside/x, which does not start with "/data/out/" and is
     * rejected, while "sub/x" gives /data/out/sub/x and passes.
     */
    private static boolean isInsideFolder(String folderPath, String entryName) throws IOException {
        String basePath = new File(folderPath.isEmpty() ? File.separator : folderPath).getCanonicalPath();
        String targetPath = new File(folderPath + File.separator + entryName).getCanonicalPath();
        // An entry that resolves to the folder itself, such as "./", is accepted.
        if (targetPath.equals(basePath)) return true;
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return targetPath.startsWith(basePath);
    }

    public FileUnZip setOnUnZipListener(OnUnZIPListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Queues the job and returns 0 at once; the outcome reaches the caller only through the
     * listener.
     */
    public int unZipFile(final String zipFilePath, final String folderPath) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                unZiping(zipFilePath, folderPath, handler);
            }
        });

        return 0;
    }

    /**
     * Callbacks driven by the Handler: onStart and onSuccess receive the entry count, onPublish
     * the entries done so far followed by the total, onError the exception message.
     */
    public interface OnUnZIPListener {
        public abstract void onStart(int n);
        public abstract void onPublish(int i, int n);
        public abstract void onSuccess(int n);
        public abstract void onError(String strError);
    }
}

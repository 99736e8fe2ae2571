package com.selmedor.convertcategory;

import com.selmedor.convertcategory.entity.CategoryMappingModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DumpFileUtil {
    private static final Logger logger = LoggerFactory.getLogger(DumpFileUtil.class);

    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Tries up to retry times, 500 ms apart. It also returns false when the source file never
     * exists.
     */
    public boolean rename(File oldDumpPath, String newName, int retry) {
        if (retry <= 0) {
            return false;
        }
        if (oldDumpPath.exists() && oldDumpPath.renameTo(new File(newName))) {
            return true;
        }
        logger.info("rename fail. {}", --retry);
        sleep(500);
        return rename(oldDumpPath, newName, retry);
    }

    /**
     * A missing file is a no-op here, where FileUtils.forceDelete alone would throw.
     */
    public void forceDelete(File file) throws IOException {
        if (file.exists()) {
            FileUtils.forceDelete(file);
        }
    }

    @SuppressWarnings("unchecked")
    public CategoryMappingModel<String, List<CategoryMappingModel.Mapping>> load(String dumpFilePath) {
        File dumpFile = new File(dumpFilePath);
        if (!dumpFile.exists()) {
            return new CategoryMappingModel<>();
        }

        CategoryMappingModel<String, List<CategoryMappingModel.Mapping>> tmpDump = null;
        ObjectInput oi = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(dumpFile);
            oi = new ObjectInputStream(fis);
            Object readObject = oi.readObject();
            if (readObject instanceof CategoryMappingModel) {
                tmpDump = (CategoryMappingModel<String, List<CategoryMappingModel.Mapping>>) readObject;
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            if (oi != null) {
                try {
                    oi.close();
                } catch (Exception e) {
                    logger.error("", e);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    logger.error("", e);
                }
            }
        }
        return tmpDump;
    }

    /**
     * createNewFile returns false for an existing file, so this returns false without retrying.
     * Callers delete the old dump first. Only IOException is retried.
     */
    public boolean dump(File dumpFile, Object dumpObject, int retry) {
        if (retry <= 0) {
            return false;
        }

        boolean result = false;
        ObjectOutput oo = null;
        FileOutputStream fos = null;
        try {
            if (dumpFile.createNewFile()) {
                if (dumpObject instanceof CategoryMappingModel) {
                    fos = new FileOutputStream(dumpFile);
                    oo = new ObjectOutputStream(fos);
                    oo.writeObject(dumpObject);
                    oo.flush();
                    fos.flush();
                    result = true;
                }
            }
        } catch (IOException e) {
            // Deleting the partial file is what lets createNewFile succeed on the next attempt.
            logger.error("", e);
            // 쓰다 만 파일은 지우고 재시도
            dumpFile.delete();
            logger.info("파일 덤프 재시도. {}", --retry);
            sleep(500);
            return dump(dumpFile, dumpObject, retry);
        } finally {
            // Both streams were flushed before this point, so the close order does not lose data.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error("", e);
                }
            }
            if (oo != null) {
                try {
                    oo.close();
                } catch (Exception e) {
                    logger.error("", e);
                }
            }
        }

        return result;
    }

}

package com.elvotia.app.util;

import android.os.Environment;
import android.os.StatFs;

import java.util.Random;

public class SystemUtil {

    private static final Random random = new Random();

    /**
     * Free bytes on the internal data partition.
     */
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * A random ten-digit id in [1000000000, 2000000000), the range PSSyncValidator and the sync
     * file names accept.
     */
    public static int getRandomIntId() {
        return 1000000000 + random.nextInt(1000000000);
    }
}

package com.pririrex.libs.commons.utils;

import java.util.Arrays;

public class JobUtils {

    /**
     * A job tag from a name and the ids, for example "a.B[1, 2]".
     */
    public static String createTag(String name, int[] ids) {
        return name + Arrays.toString(ids);
    }

}

/*
 * Success test for command-port replies: a null reply, or any code other than "0000", counts as
 * failure.
 */
package com.renribex.fts.client.json;

public class ResultDtoTool {

    public static final String SUCCESS = "0000";

    public static boolean isSuccess(ResultDto<?> resultDto) {
        return resultDto != null && SUCCESS.equals(resultDto.getCode());
    }
}

/*
 * Reads a fixed local text file fully into a string using Commons IO's FileUtils.
 */
import java.io.File;

import org.apache.commons.io.FileUtils;

public class File2String {
    public static void main(String[] args) throws Exception {

        String of = "/Volumes/Work/aliyun-sdk-oss-3.3.0.jar.txt";
        String of2 = "/Volumes/Work/aliyun-sdk-oss-3.3.0.jar";


        FileUtils.readFileToString(new File(of));

    }
}

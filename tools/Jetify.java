// Build tool: maps the old support-library references inside the AARs that still name them
// (ARouter, RxBinding2, RxLifecycle2 components, uCrop, ViewPagerIndicator, AppAuth) to AndroidX,
// as a Gradle build does with android.enableJetifier. Runs on the copied AARs, in place.
// Usage: java -cp <jetifier-processor classpath> tools/Jetify.java <aar dir>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null);
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            File stamp = new File(aar.getPath() + ".jetified");
            if (stamp.exists() && stamp.lastModified() >= aar.lastModified()) continue;
            File out = new File(aar.getPath() + ".tmp");
            processor.transform2(Collections.singleton(new FileMapping(aar, out)), true, false);
            if (out.exists()) Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.write(stamp.toPath(), new byte[0]);
        }
    }
}

// Writes the config asset: encrypts a plain JSON file with the app's own ConfigCrypto.encryptConfig.
// java -cp target/classes:<kotlin-stdlib jar> build/EncryptConfig.java config.json src/main/assets/app_config.enc
import com.lorradex.platformer.ConfigCrypto;

import java.nio.file.Files;
import java.nio.file.Path;

public class EncryptConfig {
    public static void main(String[] args) throws Exception {
        Files.write(Path.of(args[1]), ConfigCrypto.INSTANCE.encryptConfig(Files.readAllBytes(Path.of(args[0]))));
    }
}

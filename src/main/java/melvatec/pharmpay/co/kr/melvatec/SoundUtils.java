/*
 * Keeps one process-wide SoundPool with five short clips loaded from raw resources and plays them
 * on demand. getInstance builds the pool on its first call from the given context and returns the
 * same object after that. Loading is asynchronous, so a play call made before its clip has
 * finished loading may produce no sound.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundUtils {
    private static SoundUtils mSoundUtil;

    SoundPool soundPool;
    int soundFailID;
    int soundLoginID;
    int soundBarcodeID;
    int soundNoticeID;

    int soundRemoveCardID;

    /**
     * API 21 and later use SoundPool.Builder with explicit audio attributes; older releases use
     * the music-stream constructor. Both allow up to 10 streams at once.
     */
    private SoundUtils(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(10)
                    .build();
        } else {
            soundPool = new SoundPool(10 , AudioManager.STREAM_MUSIC, 1);
        }
        // Each load returns the sound ID that the matching play method later passes to
        // SoundPool.play.
        soundBarcodeID = soundPool.load(context, R.raw.barcode2, 1);
        soundFailID = soundPool.load(context, R.raw.fail5, 1);
        soundLoginID = soundPool.load(context, R.raw.login, 1);
        soundNoticeID = soundPool.load(context, R.raw.notice, 1);

        soundRemoveCardID = soundPool.load(context, R.raw.removecard, 1);
    }

    public static SoundUtils getInstance(Context context) {
        // Later calls ignore their context argument, because the pool was already loaded using the
        // context from the first call.
        if (mSoundUtil == null) {
            mSoundUtil = new SoundUtils(context);
        }
        return mSoundUtil;
    }

    // Play Sound
    public int playFailSound() {
        // Plays at full volume on both channels, with priority 1, no loop and normal rate. Returns
        // the stream ID, or 0 if playback failed; the other play methods use the same settings.
        return soundPool.play(soundFailID, 1, 1, 1, 0, 1);
    }

    public int playLoginSound() {
        return soundPool.play(soundLoginID, 1, 1, 1, 0, 1);
    }

    public int playBarcodeSound() {
        return soundPool.play(soundBarcodeID, 1, 1, 1, 0, 1);
    }

    public int playNoticeSound() {
        return soundPool.play(soundNoticeID, 1, 1, 1, 0, 1);
    }

    public int playRemoveCardSound() {
        return soundPool.play(soundRemoveCardID, 1, 1, 1, 0, 1);
    }
}

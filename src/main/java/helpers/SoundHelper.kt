package helpers

import android.app.Activity
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import com.pritatix.balloonburst.R

/** A level's background music, looping, and its balloon pop sound. */
class SoundHelper(activity: Activity) {

    private var musicPlayer: MediaPlayer? = null
    private val soundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()
        )
        .build()
    private val popSound = soundPool.load(activity, R.raw.pop, 1)

    init {
        // The volume keys set the game's volume while the level shows.
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
    }

    fun prepareMusicPlayer(context: Context) {
        musicPlayer = MediaPlayer.create(context.applicationContext, R.raw.music)?.apply {
            isLooping = true
            setVolume(0.5f, 0.5f)
        }
    }

    fun playMusic() {
        musicPlayer?.start()
    }

    fun pauseMusic() {
        musicPlayer?.takeIf { it.isPlaying }?.pause()
    }

    fun playSound() {
        soundPool.play(popSound, 1f, 1f, 1, 0, 1f)
    }
}

package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.net.Uri
import android.os.Bundle
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

/**
 * Plays the raw clip whose resource id comes in the "PAYLOAD" extra, and closes when it ends.
 */
class VideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setOnCompletionListener { finish() }
        videoView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + intent.getIntExtra("PAYLOAD", 0)))
        videoView.start()
    }
}

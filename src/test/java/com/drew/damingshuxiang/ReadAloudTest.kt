/*
 * Robolectric tests drive MainActivity through its two views. ShadowTextToSpeech records what is
 * spoken, and the intents the activity sends to PlaybackService are read back from the application
 * shadow. Those intents are consumed as they are read, so each call to the helpers sees only
 * intents sent since the previous call. The second test starts a real PlaybackService with an
 * intent captured from the activity, checks the notification, and fires the notification's own
 * action intents back into that service.
 */
package com.drew.damingshuxiang

import android.app.Notification
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ReadAloudTest {
    private val app = RuntimeEnvironment.getApplication()
    private val text = "第一回\n天下大势。合久必分！"
    private val sentences = listOf("第一回", "天下大势。", "合久必分！")

    /**
     * The views are found by position: the root LinearLayout holds the EditText at child 0 and the
     * Button at child 1, so changing the layout order breaks every test.
     */
    private fun launch(): Pair<EditText, Button> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return root.getChildAt(0) as EditText to root.getChildAt(1) as Button
    }

    // The intents the app sent to PlaybackService since the last call.
    private fun started() = generateSequence { shadowOf(app).nextStartedService }

    // The states the app pushed to PlaybackService, as "playing idx/count".
    private fun pushed(): List<String> = started()
        .onEach { assertEquals(PlaybackService.ACTION_UPDATE, it.action) }
        .map { "${it.getBooleanExtra("playing", false)} ${it.getIntExtra("idx", -1)}/${it.getIntExtra("count", -1)}" }
        .toList()

    /**
     * The shadow of the engine MainActivity created in onCreate, which records every speak call.
     */
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun readsTheTextSentenceBySentence() {
        val (input, button) = launch()
        button.performClick()
        // With an empty box the click only shows the toast, so nothing is pushed and nothing is
        // spoken.
        assertEquals(listOf<String>(), pushed() + tts().spokenTextList)

        input.setText(text)
        button.performClick()
        assertEquals("第一回", tts().lastSpokenText)
        assertEquals("暂停", button.text)
        assertEquals(listOf("true 0/3"), pushed())

        // Idling the main looper runs the onDone callbacks that were posted with runOnUiThread,
        // and each one speaks the next sentence.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(sentences, tts().spokenTextList)
        // The last sentence has idx 2, so next() cannot advance and instead pushes playing=false
        // with idx still at 2 of 3.
        assertEquals(listOf("true 1/3", "true 2/3", "false 2/3"), pushed())
        assertEquals("朗读", button.text)
    }

    @Test
    fun notificationShowsTheStateAndRelaysPresses() {
        val (input, button) = launch()
        input.setText(text)
        button.performClick()
        // The second click pauses, so the last intent sent carries the paused state "false 0/3".
        button.performClick()
        val paused = started().last()
        // The service is started with the captured pause update, just as the activity would start
        // it.
        val controller = Robolectric.buildService(PlaybackService::class.java, paused).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        fun shown() = service.lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        val actions = service.lastForegroundNotification.actions
        assertEquals("大明书香", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // The notification shows the 1-based position, so idx 0 of 3 appears as sentence 1 of 3.
        assertEquals("第一回 · 第 1 / 共 3 句", shown())
        // Because the state is paused, the second action offers 播放 rather than a pause button.
        assertEquals(listOf("上一句", "播放", "下一句", "停止"), actions.map { it.title.toString() })

        // 下一句 reaches the app, which moves on and pushes the new state back into the service.
        controller.withIntent(shadowOf(actions[2].actionIntent).savedIntent).startCommand(0, 2)
        // The relayed "next" moves idx from 0 to 1. Since playback is paused, the activity only
        // pushes, and that push is the single new intent.
        val moved = shadowOf(app).nextStartedService
        assertEquals(1, moved.getIntExtra("idx", -1))
        // Feeding the push back to the service is what refreshes the notification, because the
        // service learns state only through these intents.
        controller.withIntent(moved).startCommand(0, 3)
        assertEquals("第一回 · 第 2 / 共 3 句", shown())

        // The fourth action is 停止. It makes the service stop itself and remove its foreground
        // notification.
        controller.withIntent(shadowOf(actions[3].actionIntent).savedIntent).startCommand(0, 4)
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped && service.notificationShouldRemoved)
    }
}

/*
 * The app's start: a text box and one button that reads the text aloud sentence by sentence with
 * TextToSpeech. Every change of state is pushed to PlaybackService.update, and the media presses
 * that the service relays come back through PlaybackService.mediaActionListener.
 */
package com.drew.damingshuxiang

import android.app.Activity
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

// 主界面：粘贴文本，逐句朗读
class MainActivity : Activity() {
    private lateinit var input: EditText
    private lateinit var button: Button
    private lateinit var tts: TextToSpeech
    /**
     * Holds the text that was last split, and toggle compares against it to decide between
     * starting over and resuming.
     */
    private var text = ""
    private var sentences = listOf<String>()
    /**
     * Index of the current sentence. It is also passed as the utterance id, which is how onDone
     * recognises the sentence it belongs to.
     */
    private var idx = 0
    private var playing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        input = EditText(this).apply { hint = "粘贴要朗读的文本" }
        button = Button(this).apply { text = "朗读"; setOnClickListener { toggle() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(input)
            addView(button)
        })
        tts = TextToSpeech(this) {}
        // 一句读完（回到 UI 线程）接着读下一句；id 不是当前句的（已被打断）不算
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { runOnUiThread { if (playing && id == "$idx") next() } }
            @Deprecated("Deprecated in Java") override fun onError(id: String?) {}
        })
        // 通知栏/耳机媒体按钮
        PlaybackService.mediaActionListener = { action -> runOnUiThread { onMedia(action) } }
    }

    private fun toggle() {
        // Pausing keeps idx, so the next press with unchanged text re-reads the same sentence from
        // its beginning.
        if (playing) { playing = false; tts.stop(); push(); return }
        val t = input.text.toString()
        // The lookbehind splits after 。！？!? so the mark stays with its sentence, and newlines
        // split too. For example, "第一回\n天下大势。合久必分！" gives "第一回", "天下大势。" and "合久必分！".
        val s = t.split(Regex("(?<=[。！？!?])|\n")).map { it.trim() }.filter { it.isNotEmpty() }
        if (s.isEmpty()) { Toast.makeText(this, "请先粘贴要朗读的文本", Toast.LENGTH_SHORT).show(); return }
        // 文本变了从头读，否则从当前句继续
        if (t != text) { text = t; sentences = s; idx = 0 }
        playing = true
        speak()
    }

    private fun next() {
        // At the last sentence idx stays put, so pressing play again with the same text re-reads
        // only that sentence.
        if (idx + 1 < sentences.size) { idx++; speak() } else { playing = false; push() }
    }

    private fun onMedia(action: String) {
        when (action) {
            "play" -> if (!playing) toggle()
            "pause" -> if (playing) toggle()
            "next", "prev" -> {
                // Clamped to the sentence range. Next at idx 2 of 3 stays at 2, and with no
                // sentences the result is 0.
                idx = maxOf(0, minOf(idx + if (action == "next") 1 else -1, sentences.size - 1))
                if (playing) speak() else push()
            }
        }
    }

    private fun speak() {
        // QUEUE_FLUSH cuts off the sentence being spoken. Any late onDone for it carries the old
        // id and is ignored.
        tts.speak(sentences[idx], TextToSpeech.QUEUE_FLUSH, null, "$idx")
        push()
    }

    // 同步按钮与通知栏
    private fun push() {
        button.text = if (playing) "暂停" else "朗读"
        // lineSequence yields at least one element, so first() also works when text is still
        // empty.
        val chapter = text.lineSequence().first().trim()
        PlaybackService.update(this, getString(R.string.app_name), chapter, playing, idx, sentences.size)
    }

    override fun onDestroy() {
        // The listener is cleared before shutdown so presses relayed after this point no longer
        // reach this activity.
        PlaybackService.mediaActionListener = null
        tts.shutdown()
        PlaybackService.stop(this)
        super.onDestroy()
    }
}

/*
 * Builds a search header under the reel title. The header has a row with a mic, a filter button
 * and a text editor, and a hidden film-properties panel. Typed queries arrive through the editor
 * action and voice queries through the SpeechRecognizer callbacks; both go through onTextChanged,
 * which drops repeats and passes the text to the apply listener. Focus and the soft keyboard are
 * steered by the shared flags mSpeechStarted, mKeyboardShown, mBlockShowKeyboard and mLoadSearch,
 * and setLoadSearch undoes the focus block that a typed query sets. setType must run before any
 * speech or focus handling, because setEditorHint switches on mType. The recognizer and SoundPool
 * are released on detach and rebuilt on re-attach.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Anim;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;
import tenet.lib.base.utils.ViewUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.FilmsSearchWhere;
import tenet.lib.tv.types.SearchType;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.Sizes;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;
import ua.meltevel.androidtvtenettv.dialogs.FilmsOrderDialog;
import ua.meltevel.androidtvtenettv.view.FilmPropertiesView;

public class ReelTitleSearch extends ReelTitle {
    /**
     * Request code passed to requestPermissions when asking for RECORD_AUDIO.
     */
    private static final int REQ_CODE_PERMISSION = 12;
    private final LinearLayout mSearchLayout;
    /**
     * Computed once in the constructor. When false, the mic is hidden and startSpeechRecognizer
     * returns at once.
     */
    private final boolean mUseVoice;
    /**
     * Two 200 ms alpha steps, 1 to 0.2 and back, started on the mic while listening and stopped
     * when listening ends.
     */
    private final Anim.AnimList mSpeechAnim;
    /**
     * Posts sound playback, the simulated keyboard tap and the delayed focus restore after a
     * search load.
     */
    Handler mHandler = new Handler();
    /**
     * Maps a raw resource id to the sound id that SoundPool.load returned for it.
     */
    SparseIntArray mSoundMap = new SparseIntArray();
    SoundPool mSoundPool;
    SpeechRecognizer mSpeechRecognizer;
    private SearchType mType;
    private ImageView mMic, mFilter;
    private EditText mEditor;
    private FilmPropertiesView mFilmProperties;
    private RecognitionListener mSpeechListener;
    /**
     * mSpeechStarted is true from startListening until a result, error or cancel, and decides
     * whether stopping must cancel and play the failure sound. mKeyboardShown tracks whether the
     * soft keyboard is believed open, which changes DPAD-left handling.
     */
    private boolean mSpeechStarted = false, mKeyboardShown = false;
    /**
     * Last text passed to the apply listener, so the same query is not applied twice in a row.
     */
    private String mLastText;
    private Listeners.OnValueChanged<String> mOnTextApply;
    /**
     * mBlockShowKeyboard makes the next editor focus skip opening the keyboard, and is consumed by
     * that focus. While mLoadSearch is true, editor focus never opens the keyboard.
     */
    private boolean mBlockShowKeyboard = false, mLoadSearch = false;
    /**
     * Set on detach so that onAttachedToWindow knows to recreate the released SoundPool and
     * recognizer.
     */
    private boolean mReleased = false;
    private Listeners.OnValueChanged<FilmsSearchWhere> mOnWhereChanged;
    // Simulates a tap on the editor so that the soft keyboard opens
    private final Runnable mRunShowKeyboard = () -> {
        // Both events share the same timestamps and sit at the editor's width and height in its
        // own coordinates, its bottom-right corner, so DOWN then UP reads as a tap.
        mEditor.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, mEditor.getWidth(), mEditor.getHeight(), 0));
        mEditor.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, mEditor.getWidth(), mEditor.getHeight(), 0));
    };

    public ReelTitleSearch(Context context) {
        this(context, new ParamsTitle());
    }

    public ReelTitleSearch(Context context, ParamsTitle params) {
        super(context, params);
        LinearLayout extraLine = findViewById(R.id.mExtraLineHeader);
        extraLine.setVisibility(View.VISIBLE);
        // Must be set before initSearch, which hides the mic when voice is unavailable.
        mUseVoice = checkVoiceAvaliable();

        // Inflated against extraLine for its layout params but not attached, then added explicitly
        // below.
        mSearchLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.reel_search_layout, extraLine, false);
        mSubtitle.setMaxLines(4);
        mSearchLayout.setPadding(0, Utils.dpToPx(8), Utils.dpToPx(60), Utils.dpToPx(8));
        extraLine.addView(mSearchLayout);
        initSearch();
        setTitle(null);

        // One stream at most, so only one feedback sound plays at a time.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        loadSounds(context);
        createSpeechListener();
        // Removes the top padding of the texts container so the search row sits directly under the
        // header.
        mTextsContainer.setPadding(mTextsContainer.getPaddingLeft(), 0, mTextsContainer.getPaddingRight(), mTextsContainer.getPaddingBottom());

        // Created with the application context. It is destroyed on detach and recreated on
        // re-attach.
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(App.get());
        mSpeechAnim = new Anim.AnimList(Anim.CREATOR.duration(200).alpha(1.f, .2f), Anim.CREATOR.duration(200).alpha(.2f, 1.f));
    }

    /**
     * True only if a recognition service exists and, on API 23 and up, at least one audio input
     * device is reported. Below API 23 only the service check applies.
     */
    private boolean checkVoiceAvaliable() {
        boolean available = true;
        if (!SpeechRecognizer.isRecognitionAvailable(App.get())) {
            available = false;
        } else {
            AudioManager am = (AudioManager) App.get().getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                available = am.getDevices(AudioManager.GET_DEVICES_INPUTS).length >= 1;
        }
        return available;
    }

    /**
     * Gaining focus always stops listening, then either consumes the one-shot block flag or opens
     * the keyboard unless a search is loading. Losing focus hides the keyboard.
     */
    private void onEditorFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            setSpeechListening(false);
            if (mBlockShowKeyboard) {
                mBlockShowKeyboard = false;
            } else if (!mLoadSearch) {
                showNativeKeyboard();
            }
        } else
            hideNativeKeyboard();
    }

    private void onMicFocusChange(View v, boolean hasFocus) {
        // Moving focus off the mic cancels any running recognition.
        if (!hasFocus) setSpeechListening(false);
    }

    private void onTextChanged(String text, boolean fromVoice) {
        // Empty text or a repeat of the last applied text is ignored; submitting "news" twice
        // applies it once.
        if (!TextUtils.isEmpty(text) && !text.equals(mLastText)) {
            mLastText = text;

            if (!fromVoice) {
                // Keep the search views from taking focus back until the search has been loaded
                setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                // Clearing focus fires onEditorFocusChanged(false), which hides the keyboard.
                // Voice results skip this so focus stays where it is.
                mEditor.clearFocus();
            }

            if (mOnTextApply != null) mOnTextApply.onValueChanged(text);
        }
    }

    public void setOnWhereChanged(Listeners.OnValueChanged<FilmsSearchWhere> mOnWhereChanged) {
        this.mOnWhereChanged = mOnWhereChanged;
    }

    /**
     * FILMS, SONGS_AND_MUSICIANS and TV get their own titles; every other type gets the global
     * title. A null type throws NullPointerException from the switch.
     */
    public static String getSearchTitle(SearchType type) {
        String title;
        switch (type) {
            case FILMS:
                title = App.str(R.string.search_films);
                break;
            case SONGS_AND_MUSICIANS:
                title = App.str(R.string.search_karaoke);
                break;
            case TV:
                title = App.str(R.string.search_tv);
                break;
            default:
                title = App.str(R.string.search_global);
                break;
        }
        return title;
    }

    /**
     * Turning on clears the editor and starts the mic pulse. Turning off cancels a session still
     * marked as started and plays the failure sound, then resets the flag. The final hint always
     * comes from setEditorHint.
     */
    void setSpeechListening(boolean on) {
        if (on) {
            mEditor.setText(null);
            mEditor.setHint(R.string.lb_search_bar_hint_speech);
            mSpeechAnim.start(mMic);
        } else {
            if (mSpeechStarted) {
                mSpeechRecognizer.cancel();
                playSound(R.raw.lb_voice_failure);
            }
            mSpeechAnim.stop();
            mEditor.setHint(R.string.searchHint);
            mSpeechStarted = false;
        }
        setEditorHint(on);
    }

    /**
     * A true value only suppresses the keyboard. A false value waits 100 ms, re-enables descendant
     * focus blocked by onTextChanged, and arms the block flag so the refocused editor stays
     * without a keyboard. With hasContacts the editor is not focused, so the flag stays armed
     * until the next editor focus.
     */
    void setLoadSearch(boolean search, boolean hasContacts) {
        mLoadSearch = search;
        if (!search) mHandler.postDelayed(() -> {
            mBlockShowKeyboard = true;
            setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            if (!hasContacts) mEditor.requestFocus();
        }, 100);
    }

    private void initSearch() {
        mMic = mSearchLayout.findViewById(R.id.mButtonMic);
        mFilter = mSearchLayout.findViewById(R.id.mButtonFilter);
        // Opens the films-order dialog for choosing where to search.
        mFilter.setOnClickListener(this::showFilter);

        mEditor = mSearchLayout.findViewById(R.id.mEditor);
        // Sets the editor's preferred input language from the IPTV language.
        ViewUtils.trySetEditTextPreferredLanguage(mEditor, IPTV.getLang());
        mEditor.setText("");

        // Tapping the mic during a session plays the no-input sound and stops listening; otherwise
        // it starts recognition.
        mMic.setOnClickListener(v -> {
            if (mSpeechStarted) {
                playSound(R.raw.lb_voice_no_input);
                setSpeechListening(false);
            } else startSpeechRecognizer();
        });
        mMic.setOnFocusChangeListener(this::onMicFocusChange);

        mEditor.setOnFocusChangeListener(this::onEditorFocusChanged);
        mEditor.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false leaves the action unconsumed, so the default editor action handling
            // still runs.
            onTextChanged(v.getText().toString(), false);
            return false;
        });

        // A hidden mic is also skipped by getFirstSearchItem and setFocus.
        if (!mUseVoice) mMic.setVisibility(View.GONE);
    }

    private void showFilter(View v) {
        FilmsOrderDialog filmsOrderDialog = new FilmsOrderDialog(getContext()).setFilmsSearchWhere();
        filmsOrderDialog.setOnActionClick((dialog, which) -> {
            // A which of -1 is ignored. Otherwise the dialog's clicked id is used as an index into
            // FilmsSearchWhere.values().
            if (which == -1) return;
            onWhereChanged(FilmsSearchWhere.values()[(int) dialog.getClickedId()]);
        }).show();
    }

    void setSearchText(String s) {
        mEditor.setText(s);
    }

    /**
     * When empty is true, the hint is the type title plus " - " and the speak string; otherwise it
     * is the title alone.
     */
    void setEditorHint(boolean empty) {
        String txt = getSearchTitle(mType);
        txt += empty ? " - " + App.str(R.string.speak) : "";
        mEditor.setHint(txt);
    }

    /**
     * Stores the type, shows the hint with the speak suffix and builds the films panel. It returns
     * this so calls can be chained.
     */
    ReelTitleSearch setType(SearchType type) {
        mType = type;
        setEditorHint(true);
        makeFilmsPanel();
        return this;
    }

    /**
     * Shows the filter button, puts an 8 dp gap left of the mic and fixes the subtitle and title
     * line counts.
     */
    private void makeFilmsPanel() {
        mFilter.setVisibility(View.VISIBLE);
        ((LinearLayout.LayoutParams) mMic.getLayoutParams()).leftMargin = Utils.dpToPx(8);
        Sizes.LINES_SEARCH_FILM_SUBTITLE.setLines(mSubtitle);
        mTitle.setMaxLines(1);

        // The properties view goes into the container returned by showExtraLine(true) at full
        // width and starts hidden. mFilmProperties holds the view added by the latest call.
        showExtraLine(true).addView(mFilmProperties = new FilmPropertiesView(getContext()));
        mFilmProperties.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        mFilmProperties.setVisibility(View.GONE);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        return super.focusSearch(focused, direction);
    }

    private void onWhereChanged(FilmsSearchWhere where) {
        // Updates the where label first, then notifies the listener with the chosen value.
        setWhereText(where);
        if (mOnWhereChanged != null) mOnWhereChanged.onValueChanged(where);
    }

    private void setWhereText(FilmsSearchWhere where) {
    }

    SearchType getType() {
        return mType;
    }

    public ImageView getMic() {
        return mMic;
    }

    void createSpeechListener() {
        // One listener object, attached to the recognizer on each start.
        mSpeechListener = new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                // Open sound, then the listening UI: cleared editor, pulsing mic and a speak hint.
                playSound(R.raw.lb_voice_open);
                setSpeechListening(true);
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
                // Codes not listed keep the generic message, which is only logged. No-match and
                // speech timeout also play the no-input sound, and setSpeechListening(false) then
                // cancels and plays the failure sound if the session is still marked started.
                String errorMessage = "recognizer other error";
                switch (error) {
                    case SpeechRecognizer.ERROR_AUDIO:
                        errorMessage = "recognizer audio error";
                        break;
                    case SpeechRecognizer.ERROR_CLIENT:
                        errorMessage = "recognizer client error";
                        break;
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                        errorMessage = "recognizer insufficient permissions";
                        break;
                    case SpeechRecognizer.ERROR_NETWORK:
                        errorMessage = "recognizer network error";
                        break;
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                        errorMessage = "recognizer network timeout";
                        break;
                    case SpeechRecognizer.ERROR_NO_MATCH:
                        errorMessage = "recognizer no match";
                        playSound(R.raw.lb_voice_no_input);
                        break;
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                        errorMessage = "recognizer busy";
                        break;
                    case SpeechRecognizer.ERROR_SERVER:
                        errorMessage = "recognizer server error";
                        break;
                    case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        errorMessage = "recognizer speech timeout";
                        playSound(R.raw.lb_voice_no_input);
                        break;
                }
                MyLog.log("Speech error: " + error + " " + errorMessage);
                setSpeechListening(false);
            }

            @Override
            public void onResults(Bundle results) {
                playSound(R.raw.lb_voice_success);
                // The session has ended with a result, so no cancel or failure sound is needed.
                mSpeechStarted = false;
                setSpeechListening(false);
                // The first, best-ranked result is shown and applied as voice input, so
                // onTextChanged leaves focus alone.
                String result = getSpeechResult(results);
                mEditor.setText(result);
                onTextChanged(result, true);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                // Logs all alternatives joined by "|"; ["hel", "hell"] logs "hel|hell|". The
                // editor shows only the first alternative.
                String str = "";
                for (String s : getSpeechResults(partialResults))
                    str += s + "|";
                MyLog.log(str);
                mEditor.setText(getSpeechResult(partialResults));
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        };
    }

    private void loadSounds(Context context) {
        int[] sounds = new int[]{
                R.raw.lb_voice_failure,
                R.raw.lb_voice_open,
                R.raw.lb_voice_no_input,
                R.raw.lb_voice_success
        };
        // Loads each sound at priority 1 and records the SoundPool id it returns under its
        // resource id.
        for (final int s : sounds) mSoundMap.put(s, mSoundPool.load(context, s, 1));
    }

    private void playSound(int res) {
        // Played through the handler at full volume, priority 1, no loop and normal rate. A
        // resource that was never loaded maps to 0.
        mHandler.post(() -> mSoundPool.play(mSoundMap.get(res), 1.0f, 1.0f, 1, 0, 1.0f));
    }

    void startSpeechRecognizer() {
        // Without a granted permission this returns now. The permission callback later clicks the
        // mic to retry.
        if (!mUseVoice) return;
        if (!checkVoicePermission()) return;

        // Cancels a running session before starting over. Partial results are requested so the
        // editor updates while the user speaks.
        if (mSpeechStarted) mSpeechRecognizer.cancel();
        mSpeechRecognizer.setRecognitionListener(mSpeechListener);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mSpeechRecognizer.startListening(intent);
        mSpeechStarted = true;
    }

    private boolean checkVoicePermission() {
        // Below API 23 the permission is granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        // Only a ReelMainActivity context can route the permission result back; any other context
        // returns false and voice cannot start.
        if (!(getContext() instanceof ReelMainActivity)) return false;
        ReelMainActivity act = (ReelMainActivity) getContext();
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED)
            return true;

        // Registered under this view as its tag so that onPermissionChanged can remove it. The
        // call returns false until the result arrives.
        act.getPermissionListeners().registerTag(this, (Listeners.OnValueChanged<Integer>) this::onPermissionChanged);
        act.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_CODE_PERMISSION);
        return false;
    }

    /**
     * Unregisters itself first. If granted, it focuses and clicks the mic to restart recognition;
     * otherwise it hides the mic and moves focus to the editor. requestCode is not checked.
     */
    private void onPermissionChanged(Integer requestCode) {
        ReelMainActivity act = (ReelMainActivity) getContext();
        act.getPermissionListeners().unregisterTag(this);
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            mMic.requestFocus();
            mMic.performClick();
        } else {
            mMic.setVisibility(View.GONE);
            setFocus();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Repeats the constructor's resource setup. loadSounds overwrites the old ids in
        // mSoundMap.
        if (mReleased) {
            mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            loadSounds(getContext());
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(App.get());
            mReleased = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared so that a later stop does not call cancel on the destroyed recognizer or play
        // the failure sound.
        mSpeechStarted = false;
        mSpeechRecognizer.destroy();
        mSoundPool.release();
        mReleased = true;
    }

    List<String> getSpeechResults(Bundle results) {
        // Always returns a list, empty when the bundle has no recognition results.
        List<String> newResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (newResults != null && !newResults.isEmpty())
            return newResults;
        else return new ArrayList<>();
    }

    String getSpeechResult(Bundle results) {
        List<String> stringList = getSpeechResults(results);
        // The first alternative, or an empty string when there are none.
        return !stringList.isEmpty() ? stringList.get(0) : "";
    }

    public ReelTitleSearch setOnTextApplyListener(Listeners.OnValueChanged<String> textApply) {
        this.mOnTextApply = textApply;
        return this;
    }

    public void setFocus() {
        // Prefers the mic when it is visible.
        if (mMic.getVisibility() == View.VISIBLE) mMic.requestFocus();
        else mEditor.requestFocus();
    }

    void showNativeKeyboard() {
        mKeyboardShown = true;
        // Removing before posting keeps at most one pending tap, however often this is called.
        mHandler.removeCallbacks(mRunShowKeyboard);
        mHandler.post(mRunShowKeyboard);
    }

    void hideNativeKeyboard() {
        mKeyboardShown = false;
        InputMethodManager imm = (InputMethodManager) App.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the editor's window token.
        imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
    }

    public String getSearchText() {
        return mEditor.getText().toString();
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean ret = super.dispatchKeyEventPreIme(event);
        // BACK closes the keyboard, so the flag is cleared; the event itself is still handled by
        // the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mKeyboardShown) {
            mKeyboardShown = false;
        }
        return ret;
    }

    /**
     * The first visible child of the search row in layout order, or null if all are gone.
     */
    View getFirstSearchItem() {
        for (int i = 0; i < mSearchLayout.getChildCount(); i++) {
            View view = mSearchLayout.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) return view;
        }
        return null;
    }

    /**
     * True when focused is the first visible item in the row, for example the editor when the mic
     * is hidden.
     */
    public boolean isLeftItemFocused(View focused) {
        View leftView = getFirstSearchItem();
        if (leftView == mEditor && focused == mEditor && !mKeyboardShown) return true;
        else return leftView == focused;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter on the focused editor marks the keyboard as shown.
        if (Utils.isKeyEnter(event) && mEditor == findFocus() && !mKeyboardShown) mKeyboardShown = true;

        // DPAD-left from the editor while the keyboard is closed jumps to the visible mic and
        // consumes the event. With the keyboard open, it goes to normal dispatch.
        if (Utils.isKeyLeft(event) && !mKeyboardShown && mEditor == findFocus()
                && mMic.getVisibility() == View.VISIBLE) {
            mMic.requestFocus();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    public FilmPropertiesView getFilmProperties() {
        return mFilmProperties;
    }
}

/*
 * Plays one randomly chosen instrument clip and asks the user either to confirm hearing it or to
 * pick which of three instruments played. Subclasses decide how the output is routed, through
 * configurePlayer, and supply the prompt icon and the handling of the yes/no outcome. execute asks
 * the controller to select the test before startTest runs. The answer comes back through
 * finishTest, which releases the player and forwards the outcome to onTestResult. The single
 * player field is released on clip completion, on stop, on finish and before every new start.
 */
package app.hwtest;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.obdadex.nsystest.provision.R;

import app.tests.TestBase;
import app.ui.tests.AudioFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public abstract class AudioTestBase extends TestBase implements MediaPlayer.OnCompletionListener {

    protected final AudioFragment controller;
    private final boolean simple;
    private final Context context;
    private MediaPlayer player;

    /**
     * Rows line up with sampleIcons by index, so row k's clips belong to icon k. Both arrays must
     * stay the same length and order, because startTest indexes them 0 to 2.
     */
    private static final int[][] sampleClips = new int[][] {
            {R.raw.drums0, R.raw.drums1, R.raw.drums2, R.raw.drums3, R.raw.drums4 },
            {R.raw.guitar0, R.raw.guitar1, R.raw.guitar2, R.raw.guitar3, R.raw.guitar4 },
            {R.raw.piano0, R.raw.piano1, R.raw.piano2, R.raw.piano3, R.raw.piano4 }
    };

    private static final int[] sampleIcons = new int[] {
            R.drawable.ic_drum,
            R.drawable.ic_guitar,
            R.drawable.ic_piano
    };

    public AudioTestBase(Context ctx, AudioFragment controller, String replica, int icon, String format, boolean simple) {
        super(ctx, "Audio", "Speakers", replica, icon, R.layout.view_test_basic, format);
        this.simple = simple;
        context = ctx;
        this.controller = controller;
    }

    /**
     * Nulling the field after release makes a repeated call do nothing, so every exit path can
     * call this without checking first.
     */
    private void stopPlayer() {
        if (null == player) return;
        player.release();
        player = null;
    }

    protected abstract int getBigIcon();
    protected abstract void onTestResult(boolean success);

    /**
     * The player is released before the subclass hears the result, so a subclass that starts
     * another round from onTestResult begins with no player.
     */
    protected void finishTest(boolean success) {
        stopPlayer();
        onTestResult(success);
    }

    protected abstract void configurePlayer(MediaPlayer player);

    public void startTest() {
        stopPlayer();

        int[] icons = new int[3];
        int[][] sampleIds = new int[3][];

        // Shuffle the instrument order offered to the user
        Integer[] indices = {0, 1, 2};
        // Arrays.asList over an Integer[] gives a list backed by the array, so shuffle reorders
        // the indices in place.
        List<Integer> shuffledIndices = Arrays.asList(indices);
        Collections.shuffle(shuffledIndices);
        // For a shuffle of [2, 0, 1], icons become piano, drums, guitar and sampleIds get the same
        // row order, so position i always pairs an icon with its clips.
        for (int i = 0; 3 != i; ++i) {
            int index = shuffledIndices.get(i);
            icons[i] = sampleIcons[index];
            sampleIds[i] = sampleClips[index];
        }

        Random rand = new Random();
        // iconIndex is a position in the shuffled list and is passed to askChoice as the right
        // answer. With the shuffle above, 1 plays one of the five drum clips.
        int iconIndex = rand.nextInt(icons.length);
        int sampleIndex = rand.nextInt(sampleIds[iconIndex].length);
        player = MediaPlayer.create(context, sampleIds[iconIndex][sampleIndex]);
        player.setOnCompletionListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // This runs after the listener and stream type are set and before start, so a subclass's
        // volume or routing applies from the first sample.
        configurePlayer(player);
        player.start();

        if(simple) {
            askConfirm(getBigIcon(), this::finishTest);
        } else {
            askChoice(getBigIcon(), icons, iconIndex, this::finishTest);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPlayer();
    }

    @Override
    public Boolean execute() {
        // When the controller declines the selection, nothing plays and false is returned.
        if (!controller.selectTest(this)) return false;
        startTest();
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopPlayer();
    }

}

/*
 * Stand-in for the system's audio policy service, for runs under Robolectric: it accepts the
 * policy that playback capture registers, so that an AudioRecord for it can be built.
 */
package host;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class AudioPolicyStandIn extends ShadowAudioManager {
    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("stand-in");
        return AudioManager.SUCCESS;
    }
}

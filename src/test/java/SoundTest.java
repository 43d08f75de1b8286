/*
 * Checks that the sound choice decides whether SoundPlayer.player exists: choosing on starts the
 * title tune, turning sound off from the options menu clears the player, and the world map then
 * starts no tune.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundTest {
   @Test
   public void soundMenuTurnsMusicOnAndOff() throws Exception {
      Phone.start();
      // The longer wait covers the splash and start screens before stage 3.
      Phone.await(-2, 3, 2000);
      Phone.press(Phone.FIRE);
      Phone.await(-2, 15, 100);
      // on: the title tune starts
      Phone.press(Phone.FIRE);
      assertNotNull(SoundPlayer.player);
      Phone.await(-2, 0, 200);
      // Options > Sound > off
      Phone.select(0, 4, Phone.DOWN);
      Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
      Phone.await(-2, 15, 10);
      // DOWN then FIRE picks the second entry, off.
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.await(-2, 0, 10);
      assertNull(SoundPlayer.player);
      // the world map would play the map tune
      Phone.select(0, 0, Phone.UP);
      // Three presses lead from the first main menu entry to the world map.
      Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
      Phone.await(-2, 2, 10);
      assertNull(SoundPlayer.player);
   }
}

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's tunes, /snd/tuneN.mid: 0 title and menus, 1 maps, 2-6 the worlds' levels, 7
 * level won, 8 level lost, 9 a level in time mode. Music loops; 7 and 8 play once.
 */
public class SoundPlayer {
   /**
    * 1 while music is on; 0 keeps every play silent.
    */
   public int enabled;
   static Player player;

   public void play(int id) {
      if (this.enabled == 0) {
         return;
      }

      stop();
      try {
         InputStream in = SoundPlayer.class.getResourceAsStream("/snd/tune" + id + ".mid");
         player = Manager.createPlayer(in, "audio/midi");
         player.setLoopCount(id == 7 || id == 8 ? 1 : -1);
         player.start();
      } catch (Exception e) {
         // without a sound device the game goes on silently
      }
   }

   public static void stop() {
      if (player != null) {
         try {
            player.close();
         } catch (Exception e) {
         }

         player = null;
      }
   }

   public static void pause() {
      if (player != null) {
         try {
            player.stop();
         } catch (Exception e) {
         }
      }
   }
}

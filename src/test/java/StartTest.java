import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
   @Test
   public void firstStartReachesMainMenuThroughStartMenus() throws Exception {
      Phone.start();
      Phone.toMainMenu();
      assertEquals(-2, BaseCanvas.screenState);
      assertEquals(0, BaseCanvas.stage);
   }
}

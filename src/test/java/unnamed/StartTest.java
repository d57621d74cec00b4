package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest {
  @Test
  void loadsAndAsksAboutSoundWithTheJadSettings() throws Exception {
    Phone.start();
    Phone.waitForScreen(10, -1);
    assertEquals(Integer.parseInt(Phone.jad.getProperty("Client-ID")), Phone.get("GameScreen", "clientId"));
    assertEquals("http://" + Phone.jad.getProperty("Server-URL"), Phone.get("GameScreen", "serverUrl"));
  }
}

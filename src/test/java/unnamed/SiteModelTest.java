package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.MalformedURLException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SiteModelTest {

  @Test
  void protocolNamesCodesAndPorts() {
    assertEquals(1, Protocols.toCode("ftp"));
    assertEquals(5, Protocols.toCode("SFTP"));
    assertEquals(6, Protocols.toCode("webdav"));
    assertEquals(7, Protocols.toCode("https"));
    assertEquals(0, Protocols.toCode("gopher"));
    for (int code = 1; code <= Protocols.PROTOCOL_CHOICES.length; code++) {
      assertEquals(code, Protocols.toCode(Protocols.toName(code)));
    }
    assertEquals(22, Protocols.defaultPort(Protocols.toCode("sftp")));
    assertEquals(990, Protocols.defaultPort(Protocols.toCode("ftps")));
    CacheMeta site = CacheMeta.create();
    assertThrows(IllegalArgumentException.class, () -> site.setProtocol("gopher"));
  }

  @Test
  void quickConnectPortFollowsProtocolOnlyForDefaultPorts() {
    assertEquals(22, ConnectionInfo.convertPort(Protocols.SFTP, 21));
    assertEquals(-1, ConnectionInfo.convertPort(Protocols.SFTP, 2121));
    assertEquals(null, ConnectionInfo.convertHost(Protocols.FTP, "example.org"));
  }

  @Test
  void urlParsesAndPrintsBack() throws MalformedURLException {
    CacheMeta site = CacheMeta.create();
    site.parseUrl("sftp://bob:s%40cret@files.example.org:2222/home/bob");
    assertEquals(Protocols.SFTP, site.protocol);
    assertEquals("bob", site.getUsername());
    assertEquals("s@cret", site.getPassword());
    assertEquals(2222, site.getPort());
    assertEquals("/home/bob", site.path);
    assertFalse(site.anonymous);
    assertEquals("sftp://bob@files.example.org:2222/home/bob", site.toUrl(false, false));

    ConnectionInfo plain = new ConnectionInfo();
    plain.parseUrl("example.org");
    assertEquals(Protocols.FTP, plain.protocol);
    assertEquals(21, plain.getPort());
    assertTrue(plain.anonymous);
    assertThrows(MalformedURLException.class, () -> plain.parseUrl("ftp://:21/"));
  }

  @Test
  void siteRoundTripsThroughBookmarkNode() {
    CacheMeta site = CacheMeta.create();
    site.siteId = "backup";
    site.setProtocol("sftp");
    site.host = "files.example.org";
    site.setPort(2222);
    site.setUsername("bob");
    site.setPassword("secret");
    site.setRemotePath("/data");
    site.localEncryption = true;
    site.useGlobalSetting = false;
    site.defaultFileExist = 2;
    site.siteRules[2][1] = 1;
    site.properties.setProperty("region", "eu");

    SiteNode node = new SiteNode();
    site.applyTo(node, true);
    assertEquals("backup", node.getId());
    CacheMeta back = CacheMeta.create();
    back.load(node);

    assertEquals(site.toUrl(true, false), back.toUrl(true, false));
    assertEquals("backup", back.getId());
    assertTrue(back.requiresEncryption());
    assertEquals("eu", back.properties.getProperty("region"));
    // a larger upload overwrites; an unset rule falls back to the site default (skip)
    assertEquals(1, back.resolve(2, 1));
    assertEquals(2, back.resolve(0, 1));

    SiteNode noPassword = new SiteNode();
    site.applyTo(noPassword, false);
    CacheMeta other = CacheMeta.create();
    other.load(noPassword);
    assertEquals("", other.getPassword());
  }

  @Test
  void deletedSiteLeavesTheSitesInMemory(@TempDir Path dir) {
    AppDirs.setConfigDir(dir.toString());
    BookmarkStore.reset();
    CacheMeta site = CacheMeta.create();
    site.siteId = "old";
    site.setHost("files.example.org");
    BookmarksManager.getInstance().addSite(site);
    BookmarksManager.getInstance().removeSite("old");
    assertFalse(AppContext.getInstance().sites.containsKey("old"));
    BookmarkStore.reset();
  }
}

/*
 * Writes a minimal project folder of three XML files into a temporary directory and loads it with
 * ContainerHelper. It then checks the resulting node tree: ids, titles, property values, parent
 * links, type definitions resolved from system.xml, and the media details of DropZone properties.
 */
package app.project;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContainerHelperTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Prefixes each file with the same UTF-8 XML declaration.
     */
    private void write(String name, String xml) throws Exception {
        Files.writeString(new File(dir.getRoot(), name).toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
    }

    @Test
    public void projectFolderLoadsIntoTypedTreeWithPropertiesAndMedia() throws Exception {
        write("project.xml", "<Container Type=\"Project\" Id=\"project-1\" IdDB=\"1\" Version=\"1\" Title=\"P\"/>");
        write("system.xml", "<System><Property Name=\"FileHash\" Type=\"DropZone\"/>"
                + "<Type Name=\"Root\"><Type Name=\"Image\"/></Type><Type Name=\"Image\"/></System>");
        write("data.xml", "<Container Type=\"Root\" Id=\"root\" IdDB=\"1\" Version=\"1\" Title=\"Event\">"
                + "<Property Name=\"DownloadLogicDefault\" Value=\"OnDemand\"/>"
                + "<Container Type=\"Image\" Id=\"img\" IdDB=\"2\" Version=\"1\" Title=\"Hall\">"
                + "<Property Name=\"FileHash\" Value=\"AB12.PNG\" MediaType=\"Image\" Size=\"70\" Width=\"32\" Height=\"20\"/></Container>"
                + "<Container Type=\"Image\" Id=\"hidden\" IsHidden=\"1\"/>"
                + "<Container Type=\"Other\" Id=\"plain\"><Property Name=\"FileHash\" Value=\"nodot\"/></Container></Container>");
        ContainerHelper helper = new ContainerHelper();
        // The helper serves as its own node factory, set before loadProject runs.
        helper.nodeFactory = helper;
        PropertyNode root = helper.loadProject(dir.getRoot());

        assertEquals("root", root.nodeId);
        assertEquals("Event", root.getTitle());
        assertEquals("OnDemand", root.getValue("DownloadLogicDefault"));
        assertEquals("Root", root.typeDef.name);
        // Root declares three child containers, but the IsHidden="1" one is not loaded, leaving
        // img and plain.
        assertEquals(2, root.children.size());
        PropertyNode img = root.children.get(0), plain = root.children.get(1);
        assertSame(root, img.parent);
        assertEquals("img", img.nodeId);
        // Image under Root resolves to the Image type nested inside Root, not to the top-level
        // Image type.
        assertSame(root.typeDef.linkedTypes[0], img.typeDef);
        assertEquals("Other", plain.typeDef.name);

        DropZonePropertyDef media = (DropZonePropertyDef) img.definitions.get(0);
        // The stored hash is lower-cased: AB12.PNG becomes ab12.png.
        assertEquals("ab12.png", img.getValue("FileHash"));
        assertEquals("Image", media.mediaType);
        // The Size, Width and Height attributes parse into the int fields 70, 32 and 20.
        assertArrayEquals(new int[]{70, 32, 20}, new int[]{media.size, media.width, media.height});
        assertEquals("nodot", plain.getValue("FileHash"));
        // FileHash is declared DropZone in system.xml, so even the Other container gets a DropZone
        // definition.
        assertTrue(plain.definitions.get(0) instanceof DropZonePropertyDef);
    }
}

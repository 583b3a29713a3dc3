/*
 * buildPackage first stores each placeholder medium in the server. It splices the returned
 * hash.ext names and sizes, together with dates derived from now, into the %NAME% marks of
 * DATA_XML. It then zips project.xml, system.xml and the filled data.xml in that insertion order.
 * zip builds both the zipped-site medium and the package itself.
 */
package com.alsator.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The sample event the stand-in serves as a project package: project.xml, system.xml and
 * data.xml in the format app/project/ContainerHelper parses, covering every container type the
 * app's jobs open. Its media are small plain placeholders (solid-colour PNGs, a one-page PDF, a
 * zipped one-page website, a few bytes standing in for a video), stored in the server's resource
 * store by content hash and named in data.xml as lower-case "hash.ext".
 */
final class SampleEvent {
    private SampleEvent() {
    }

    /** The package zip for one project; dates are laid out around now (today and tomorrow). */
    static byte[] buildPackage(StubServer server, int projectId, String projectName, long now) throws IOException {
        Map<String, String> media = new LinkedHashMap<>();
        media.put("IMG_HALL", mediaProperty(server, png(320, 200, 0x3366cc), "png", "Image"));
        media.put("IMG_SLIDE1", mediaProperty(server, png(320, 200, 0xcc6633), "png", "Image"));
        media.put("IMG_SLIDE2", mediaProperty(server, png(320, 200, 0x33aa55), "png", "Image"));
        media.put("IMG_FRAME1", mediaProperty(server, png(200, 300, 0xaa3377), "png", "Image"));
        media.put("IMG_FRAME2", mediaProperty(server, png(200, 300, 0x7733aa), "png", "Image"));
        media.put("IMG_PREVIEW", mediaProperty(server, png(160, 90, 0x222222), "png", "Image"));
        media.put("IMG_SPEAKER", mediaProperty(server, png(120, 120, 0x888800), "png", "Image"));
        // The placeholder video's size, as the backend gives it for a video it holds.
        media.put("VIDEO", mediaProperty(server, "placeholder video\n".getBytes(StandardCharsets.US_ASCII), "mp4", "Video") + " Width=\"320\" Height=\"180\"");
        media.put("PDF", mediaProperty(server, pdf("Floor plan of " + projectName), "pdf", "Document"));
        media.put("SITE", mediaProperty(server, zip(Map.of("index.html",
                ("<html><body><h1>" + projectName + "</h1><p>Offline guide.</p></body></html>").getBytes(StandardCharsets.UTF_8))), "zip", "Document"));

        // Dates are rendered in the JVM's default zone. With now at 23:30 local time, %SOON%
        // becomes 00:30 of the next day, and %TODAY% and %TOMORROW% follow the local calendar, not
        // UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getDefault());
        long dayMs = 24L * 3600 * 1000;
        String today = day.format(new Date(now));
        String tomorrow = day.format(new Date(now + dayMs));

        // replace is literal, not regex, and fills every occurrence. %IMG_HALL% and %IMG_SLIDE2%
        // each appear twice in DATA_XML, so both their containers and their recommendation tiles
        // get the same stored file. Only the project name goes through escape.
        String data = DATA_XML
                .replace("%PROJECT%", escape(projectName))
                .replace("%TODAY%", today)
                .replace("%TOMORROW%", tomorrow)
                .replace("%SOON%", format.format(new Date(now + 3600L * 1000)))
                .replace("%WEEKAGO%", format.format(new Date(now - 7 * dayMs)))
                .replace("%NEXTWEEK%", format.format(new Date(now + 7 * dayMs)));
        for (Map.Entry<String, String> entry : media.entrySet()) {
            data = data.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        // project.xml is one empty Container element whose IdDB is the project id. For example,
        // project 7 gives Id="project-7" IdDB="7".
        String project = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Container Type=\"Project\" Id=\"project-" + projectId
                + "\" IdDB=\"" + projectId + "\" Version=\"1\" Title=\"" + escape(projectName) + "\"/>\n";

        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("project.xml", project.getBytes(StandardCharsets.UTF_8));
        files.put("system.xml", SYSTEM_XML.getBytes(StandardCharsets.UTF_8));
        files.put("data.xml", data.getBytes(StandardCharsets.UTF_8));
        return zip(files);
    }

    /** Stores the bytes and gives the Property attributes that name them. */
    private static String mediaProperty(StubServer server, byte[] bytes, String extension, String mediaType) {
        StubServer.Resource resource = server.storeResource(bytes, extension);
        StringBuilder out = new StringBuilder("Value=\"" + resource.hash + "." + resource.extension + "\" MediaType=\"" + mediaType
                + "\" Size=\"" + bytes.length + "\"");
        if (resource.width != null) {
            out.append(" Width=\"").append(resource.width).append("\" Height=\"").append(resource.height).append('"');
        }
        return out.toString();
    }

    private static String escape(String s) {
        // Covers the characters that matter inside a double-quoted attribute. & is replaced first
        // so the entities added after it are not escaped again: A&B "x" becomes A&amp;B
        // &quot;x&quot;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            // Each row is a filter byte 0 (no filter) followed by width RGB triples. A 320x200
            // image therefore deflates 200 * (1 + 960) = 192200 raw bytes.
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write((rgb >> 16) & 0xff);
                raw.write((rgb >> 8) & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // deflate returns how many bytes it wrote this round, and the loop repeats until the whole
        // input has been flushed.
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        // The header tail is bit depth 8, colour type 2 (truecolour), then the standard
        // compression method, standard filter method and no interlace.
        header.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Lays out one PNG chunk: length, type, data, then a CRC over type and data only. writeInt
     * writes big-endian, because ByteArrayOutputStream.write keeps just the low 8 bits of each
     * shifted value.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /** A one-page PDF showing one line of text. */
    static byte[] pdf(String line) {
        // Parentheses are dropped rather than backslash-escaped, so "Floor plan of A (B)" shows as
        // "Floor plan of A B".
        String stream = "BT /F1 18 Tf 50 750 Td (" + line.replace("(", "").replace(")", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            // Offsets are counted in chars of the builder. They match byte offsets because the
            // result is encoded as US-ASCII, one byte per char. Each xref line is exactly 20
            // bytes, and Size counts the free entry 0 as well, so 5 objects give 6.
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Entries are written in the map's iteration order, which is insertion order for
     * buildPackage's LinkedHashMap, using ZipEntry's default deflate method.
     */
    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** The schema: media properties (DropZones) and the text (placeholders resolved per user) are global; every container type is declared. */
    private static final String SYSTEM_XML = """
            <?xml version="1.0" encoding="UTF-8"?>
            <System>
              <Property Name="FileHash" Type="DropZone"/>
              <Property Name="PreviewFileHash" Type="DropZone"/>
              <Property Name="IconFileHash" Type="DropZone"/>
              <Property Name="IconActiveFileHash" Type="DropZone"/>
              <Property Name="Text" Type="Text"/>
              <Type Name="Root"><Type Name="Language"/><Property Name="DownloadLogicDefault" Type="SingleSelection"/></Type>
              <Type Name="Language"><Type Name="Navigation"/><Property Name="TwoDigitISOCode" Type="String"/></Type>
              <Type Name="Navigation"/>
              <Type Name="Dashboard"/>
              <Type Name="Folder"/>
              <Type Name="Group"/>
              <Type Name="Text"><Property Name="Text" Type="Text"/><Property Name="TextStyle" Type="SingleSelection"/></Type>
              <Type Name="Image"/>
              <Type Name="Slider"><Type Name="Image"/></Type>
              <Type Name="Video"><Property Name="Autoplay" Type="Boolean"/><Property Name="Looped" Type="Boolean"/></Type>
              <Type Name="Website"><Property Name="Path" Type="String"/><Property Name="ZipStartFileName" Type="String"/></Type>
              <Type Name="PDF"/>
              <Type Name="Phone"><Property Name="PhoneNumber" Type="String"/></Type>
              <Type Name="Link"><Property Name="TargetName" Type="Target"/></Type>
              <Type Name="Spacer"><Property Name="Size" Type="Integer"/></Type>
              <Type Name="Next"><Property Name="StartsOn" Type="String"/></Type>
              <Type Name="SessionFolder"><Type Name="Session"/></Type>
              <Type Name="Session"><Property Name="StartsOn" Type="String"/><Property Name="EndsOn" Type="String"/><Property Name="UserId" Type="String"/></Type>
              <Type Name="Speaker"><Property Name="UserId" Type="String"/></Type>
              <Type Name="Users"/>
              <Type Name="Notifications"/>
              <Type Name="Location"><Type Name="GeoFencing"/><Type Name="Beacon"/></Type>
              <Type Name="GeoFencing"><Property Name="Radius" Type="Integer"/></Type>
              <Type Name="Beacon"><Property Name="UUID" Type="String"/></Type>
              <Type Name="Photobooth"><Type Name="Image"/></Type>
              <Type Name="Recommendations"><Type Name="RecommendationsTile"/></Type>
              <Type Name="RecommendationsTile"/>
              <Type Name="Chatbot"><Type Name="ChatbotConversation"/></Type>
              <Type Name="ChatbotConversation"><Type Name="ChatbotMessage"/></Type>
              <Type Name="ChatbotMessage"><Type Name="ChatbotAnswerOption"/><Type Name="ChatbotAnswerInput"/></Type>
              <Type Name="ChatbotAnswerOption"/>
              <Type Name="ChatbotAnswerInput"/>
            </System>
            """;

    /** The content tree; %NAME% marks are filled in by buildPackage. */
    private static final String DATA_XML = """
            <?xml version="1.0" encoding="UTF-8"?>
            <Container Type="Root" Id="root" IdDB="1" Version="1" Title="%PROJECT%">
              <Property Name="DownloadLogicDefault" Value="OnDemand"/>
              <Container Type="Language" Id="language-en" IdDB="2" Version="1" Title="%PROJECT%">
                <Property Name="TwoDigitISOCode" Value="en"/>
                <Container Type="Navigation" Id="navigation" IdDB="3" Version="1" Title="Navigation">
                  <Container Type="Dashboard" Id="dashboard" IdDB="4" Version="1" Title="Dashboard">
                    <Property Name="IconCode" Value="f015"/>
                    <Container Type="Link" Id="dashboard-ticket" IdDB="78" Version="1" Title="Ticket">
                      <Property Name="TargetName" Value="{qrcode}"/>
                    </Container>
                  </Container>
                  <Container Type="Link" Id="tab-agenda" IdDB="73" Version="1" Title="Agenda">
                    <Property Name="TargetName" Value="agenda"/>
                    <Property Name="IconCode" Value="f133"/>
                  </Container>
                  <Container Type="Link" Id="tab-inbox" IdDB="10" Version="1" Title="Inbox">
                    <Property Name="TargetName" Value="{inbox}"/>
                    <Property Name="IconCode" Value="f0e0"/>
                  </Container>
                  <Container Type="Link" Id="tab-more" IdDB="74" Version="1" Title="More">
                    <Property Name="TargetName" Value="more"/>
                    <Property Name="IconCode" Value="f0c9"/>
                  </Container>
                  <Container Type="Link" Id="tab-dashboard" IdDB="77" Version="1" Title="Me">
                    <Property Name="TargetName" Value="dashboard"/>
                    <Property Name="IconCode" Value="f007"/>
                  </Container>
                </Container>
                <Container Type="SessionFolder" Id="agenda" IdDB="5" Version="1" Title="Agenda">
                  <Property Name="LinkedOnly" Value="1"/>
                  <Container Type="Session" Id="session-opening" IdDB="6" Version="1" Title="Opening keynote">
                    <Property Name="StartsOn" Value="%TODAY% 09:00"/>
                    <Property Name="EndsOn" Value="%TODAY% 10:00"/>
                    <Property Name="Subtitle" Value="Welcome and the year ahead"/>
                    <Property Name="Location" Value="Main hall"/>
                    <Property Name="UserId" Value="10"/>
                    <Property Name="Topics" Value="Keynote, Strategy"/>
                    <Property Name="IsMyAgendaEnabled" Value="1"/>
                    <Property Name="Shareable" Value="1"/>
                    <Container Type="Text" Id="session-opening-text" IdDB="72" Version="1">
                      <Property Name="Text" Value="The keynote looks back at the last year and ahead at the next."/>
                    </Container>
                  </Container>
                  <Container Type="Session" Id="session-workshop" IdDB="7" Version="1" Title="Hands-on workshop">
                    <Property Name="StartsOn" Value="%TODAY% 11:00"/>
                    <Property Name="EndsOn" Value="%TODAY% 12:30"/>
                    <Property Name="Subtitle" Value="Build it yourself"/>
                    <Property Name="Location" Value="Room B"/>
                    <Property Name="UserId" Value="10,11"/>
                    <Property Name="IsMyAgendaEnabled" Value="1"/>
                    <Container Type="Text" Id="session-workshop-text" IdDB="80" Version="1">
                      <Property Name="Text" Value="Bring a laptop: we build a small app together."/>
                    </Container>
                    <Container Type="Text" Id="session-workshop-list" IdDB="85" Version="1">
                      <Property Name="Text" Value="&lt;li&gt;Laptop&lt;/li&gt;&lt;li&gt;Charger&lt;/li&gt;"/>
                    </Container>
                  </Container>
                  <Container Type="Session" Id="session-panel" IdDB="8" Version="1" Title="Panel: what comes next">
                    <Property Name="StartsOn" Value="%TOMORROW% 10:00"/>
                    <Property Name="EndsOn" Value="%TOMORROW% 11:00"/>
                    <Property Name="Subtitle" Value="Open discussion"/>
                    <Property Name="Location" Value="Main hall"/>
                    <Property Name="UserId" Value="11"/>
                    <Property Name="IsMyAgendaEnabled" Value="1"/>
                    <Container Type="Text" Id="session-panel-text" IdDB="81" Version="1">
                      <Property Name="Text" Value="Speakers and guests talk about the year ahead."/>
                    </Container>
                  </Container>
                  <Container Type="Session" Id="session-closing" IdDB="9" Version="1" Title="Closing">
                    <Property Name="StartsOn" Value="%TOMORROW% 16:00"/>
                    <Property Name="EndsOn" Value="%TOMORROW% 16:30"/>
                    <Property Name="Location" Value="Main hall"/>
                    <Property Name="IsMyAgendaEnabled" Value="1"/>
                    <Container Type="Text" Id="session-closing-text" IdDB="82" Version="1">
                      <Property Name="Text" Value="A short look back and thanks to everyone."/>
                    </Container>
                  </Container>
                </Container>
                <Container Type="Folder" Id="more" IdDB="11" Version="1" Title="More">
                  <Property Name="LinkedOnly" Value="1"/>
                  <Container Type="Link" Id="link-profile" IdDB="12" Version="1" Title="My profile">
                    <Property Name="TargetName" Value="{profile}"/>
                  </Container>
                  <Container Type="Link" Id="link-agenda" IdDB="13" Version="1" Title="My agenda">
                    <Property Name="TargetName" Value="{agenda}"/>
                  </Container>
                  <Container Type="Link" Id="link-contacts" IdDB="14" Version="1" Title="Contacts">
                    <Property Name="TargetName" Value="{contacts}"/>
                  </Container>
                  <Container Type="Link" Id="link-likes" IdDB="15" Version="1" Title="Liked posts">
                    <Property Name="TargetName" Value="{likes}"/>
                  </Container>
                  <Container Type="Link" Id="link-pictures" IdDB="16" Version="1" Title="Pictures">
                    <Property Name="TargetName" Value="{pictures}"/>
                  </Container>
                  <Container Type="Link" Id="link-ticket" IdDB="17" Version="1" Title="My ticket">
                    <Property Name="TargetName" Value="{qrcode}"/>
                  </Container>
                  <Container Type="Link" Id="link-scan" IdDB="18" Version="1" Title="Scan a code">
                    <Property Name="TargetName" Value="{qrscan}"/>
                  </Container>
                  <Container Type="Link" Id="link-scan-seller" IdDB="79" Version="1" Title="Scan at a stand">
                    <Property Name="TargetName" Value="{qrscan_seller}"/>
                  </Container>
                  <Container Type="Link" Id="link-projects" IdDB="19" Version="1" Title="Other events">
                    <Property Name="TargetName" Value="{projects}"/>
                  </Container>
                  <Container Type="Link" Id="link-privacy" IdDB="20" Version="1" Title="Privacy">
                    <Property Name="TargetName" Value="{privacy}"/>
                  </Container>
                  <Container Type="Link" Id="link-logout" IdDB="21" Version="1" Title="Log out">
                    <Property Name="TargetName" Value="{logout}"/>
                  </Container>
                  <Container Type="Folder" Id="treasure" IdDB="75" Version="1" Title="Treasure hunt">
                    <Property Name="IsHiddenUntilScanned" Value="1"/>
                    <Container Type="Text" Id="treasure-text" IdDB="76" Version="1">
                      <Property Name="Text" Value="You found the first clue."/>
                    </Container>
                  </Container>
                </Container>
                <Container Type="Text" Id="welcome" IdDB="30" Version="1" Title="Welcome">
                  <Property Name="Text" Value="Welcome to %PROJECT%, {metadata_1}! Two days of talks, workshops and people."/>
                  <Property Name="TextStyle" Value="Headline2"/>
                </Container>
                <Container Type="Next" Id="next-doors" IdDB="31" Version="1" Title="Doors open">
                  <Property Name="StartsOn" Value="%SOON%"/>
                </Container>
                <Container Type="Image" Id="image-hall" IdDB="32" Version="1" Title="The main hall">
                  <Property Name="FileHash" %IMG_HALL%/>
                  <Property Name="Shareable" Value="1"/>
                </Container>
                <Container Type="Slider" Id="slider" IdDB="33" Version="1" Title="Impressions">
                  <Container Type="Image" Id="slide-1" IdDB="34" Version="1" Title="Last year">
                    <Property Name="FileHash" %IMG_SLIDE1%/>
                  </Container>
                  <Container Type="Image" Id="slide-2" IdDB="35" Version="1" Title="The garden">
                    <Property Name="FileHash" %IMG_SLIDE2%/>
                  </Container>
                </Container>
                <Container Type="Spacer" Id="spacer-1" IdDB="36" Version="1">
                  <Property Name="Size" Value="20"/>
                </Container>
                <Container Type="Group" Id="group-info" IdDB="37" Version="1" Title="Good to know">
                  <Container Type="Text" Id="text-wifi" IdDB="38" Version="1" Title="Wi-Fi">
                    <Property Name="Text" Value="Network: Event, password: welcome"/>
                    <Property Name="TextStyle" Value="CopySmall"/>
                  </Container>
                  <Container Type="Phone" Id="phone-hotline" IdDB="39" Version="1" Title="Hotline">
                    <Property Name="PhoneNumber" Value="+49 30 1234567"/>
                  </Container>
                </Container>
                <Container Type="Video" Id="video-teaser" IdDB="40" Version="1" Title="Teaser">
                  <Property Name="FileHash" %VIDEO%/>
                  <Property Name="PreviewFileHash" %IMG_PREVIEW%/>
                  <Property Name="Autoplay" Value="0"/>
                  <Property Name="Looped" Value="0"/>
                </Container>
                <Container Type="Website" Id="website" IdDB="41" Version="1" Title="Event website">
                  <Property Name="Path" Value="www.example.com/event"/>
                  <Property Name="OpensExternally" Value="0"/>
                </Container>
                <Container Type="Link" Id="link-guide" IdDB="83" Version="1" Title="Offline guide">
                  <Property Name="TargetName" Value="website-guide"/>
                </Container>
                <Container Type="Link" Id="link-pdf" IdDB="84" Version="1" Title="Floor plan">
                  <Property Name="TargetName" Value="pdf-floorplan"/>
                </Container>
                <Container Type="Website" Id="website-guide" IdDB="42" Version="1" Title="Offline guide">
                  <Property Name="LinkedOnly" Value="1"/>
                  <Property Name="FileHash" %SITE%/>
                  <Property Name="ZipStartFileName" Value="index.html"/>
                  <Property Name="DownloadLogic" Value="BackgroundSecond"/>
                </Container>
                <Container Type="PDF" Id="pdf-floorplan" IdDB="43" Version="1" Title="Floor plan">
                  <Property Name="LinkedOnly" Value="1"/>
                  <Property Name="FileHash" %PDF%/>
                </Container>
                <Container Type="Link" Id="link-feed" IdDB="44" Version="1" Title="News feed">
                  <Property Name="TargetName" Value="{feed}"/>
                </Container>
                <Container Type="Link" Id="link-feedpost" IdDB="45" Version="1" Title="Write a post">
                  <Property Name="TargetName" Value="{feedpost}"/>
                </Container>
                <Container Type="Link" Id="link-concierge" IdDB="46" Version="1" Title="Ask the concierge">
                  <Property Name="TargetName" Value="{concierge}"/>
                </Container>
                <Container Type="Link" Id="link-chatbot" IdDB="47" Version="1" Title="Assistant">
                  <Property Name="TargetName" Value="{chatbot}"/>
                </Container>
                <Container Type="Link" Id="link-moments" IdDB="48" Version="1" Title="Moments">
                  <Property Name="TargetName" Value="{moments}"/>
                </Container>
                <Container Type="Link" Id="link-floorplan" IdDB="49" Version="1" Title="Where is what">
                  <Property Name="TargetName" Value="floorplan"/>
                  <Property Name="ShowTargetPreview" Value="1"/>
                </Container>
                <Container Type="Users" Id="attendees" IdDB="50" Version="1" Title="Attendees"/>
                <Container Type="Notifications" Id="notifications" IdDB="51" Version="1" Title="Notifications"/>
                <Container Type="Folder" Id="speakers" IdDB="52" Version="1" Title="Speakers">
                  <Container Type="Speaker" Id="speaker-10" IdDB="53" Version="1" Title="Ada Example">
                    <Property Name="UserId" Value="10"/>
                    <Property Name="Subtitle" Value="Chief Example Officer"/>
                    <Property Name="PreviewFileHash" %IMG_SPEAKER%/>
                  </Container>
                  <Container Type="Speaker" Id="speaker-11" IdDB="54" Version="1" Title="Ben Sample">
                    <Property Name="UserId" Value="11"/>
                    <Property Name="Subtitle" Value="Workshop lead"/>
                  </Container>
                </Container>
                <Container Type="Recommendations" Id="recommendations" IdDB="55" Version="1" Title="Recommended for you">
                  <Container Type="RecommendationsTile" Id="tile-workshop" IdDB="56" Version="1" Title="Join the workshop">
                    <Property Name="Text" Value="Still a few seats in Room B."/>
                    <Property Name="ValidFrom" Value="%WEEKAGO%"/>
                    <Property Name="ValidTo" Value="%NEXTWEEK%"/>
                    <Property Name="TargetName" Value="session-workshop"/>
                    <Property Name="PreviewFileHash" %IMG_HALL%/>
                  </Container>
                  <Container Type="RecommendationsTile" Id="tile-garden" IdDB="57" Version="1" Title="Coffee in the garden">
                    <Property Name="Text" Value="Fresh coffee all day."/>
                    <Property Name="PreviewFileHash" %IMG_SLIDE2%/>
                    <Property Name="ValidFrom" Value="%WEEKAGO%"/>
                    <Property Name="ValidTo" Value="%NEXTWEEK%"/>
                  </Container>
                </Container>
                <Container Type="Location" Id="venue" IdDB="58" Version="1" Title="Venue">
                  <Property Name="Latitude" Value="52.5200"/>
                  <Property Name="Longitude" Value="13.4050"/>
                  <Property Name="LinkName" Value="floorplan"/>
                  <Container Type="GeoFencing" Id="geofence-venue" IdDB="59" Version="1" Title="You have arrived">
                    <Property Name="Latitude" Value="52.5200"/>
                    <Property Name="Longitude" Value="13.4050"/>
                    <Property Name="Radius" Value="200"/>
                    <Property Name="Text" Value="Welcome to the venue!"/>
                  </Container>
                  <Container Type="Beacon" Id="beacon-hall" IdDB="60" Version="1" Title="Main hall">
                    <Property Name="UUID" Value="f7826da6-4fa2-4e98-8024-bc5b71e0893e"/>
                    <Property Name="Major" Value="1"/>
                    <Property Name="Minor" Value="2"/>
                    <Property Name="Text" Value="You are in the main hall."/>
                  </Container>
                </Container>
                <Container Type="Photobooth" Id="photobooth" IdDB="61" Version="1" Title="Moments">
                  <Container Type="Image" Id="frame-1" IdDB="62" Version="1" Title="Frame one">
                    <Property Name="FileHash" %IMG_FRAME1%/>
                  </Container>
                  <Container Type="Image" Id="frame-2" IdDB="63" Version="1" Title="Frame two">
                    <Property Name="FileHash" %IMG_FRAME2%/>
                  </Container>
                </Container>
                <Container Type="Chatbot" Id="chatbot" IdDB="64" Version="1" Title="Assistant">
                  <Container Type="ChatbotConversation" Id="conversation-welcome" IdDB="65" Version="1" Title="Getting to know you">
                    <Property Name="TriggeredAfter" Value="%WEEKAGO%"/>
                    <Property Name="TriggeredUntil" Value="%NEXTWEEK%"/>
                    <Property Name="PlayMultiple" Value="1"/>
                    <Container Type="ChatbotMessage" Id="message-interest" IdDB="66" Version="1">
                      <Property Name="Text" Value="Hi {metadata_1}! What brings you here?"/>
                      <Container Type="ChatbotAnswerOption" Id="answer-networking" IdDB="67" Version="1">
                        <Property Name="Text" Value="Meeting people"/>
                        <Property Name="TargetName" Value="message-company"/>
                      </Container>
                      <Container Type="ChatbotAnswerOption" Id="answer-talks" IdDB="68" Version="1">
                        <Property Name="Text" Value="The talks"/>
                        <Property Name="TargetName" Value="message-company"/>
                      </Container>
                    </Container>
                    <Container Type="ChatbotMessage" Id="message-company" IdDB="69" Version="1">
                      <Property Name="Text" Value="Which company are you with?"/>
                      <Container Type="ChatbotAnswerInput" Id="answer-company" IdDB="70" Version="1">
                        <Property Name="Text" Value="Company name"/>
                        <Property Name="TargetName" Value="message-thanks"/>
                      </Container>
                    </Container>
                    <Container Type="ChatbotMessage" Id="message-thanks" IdDB="71" Version="1">
                      <Property Name="Text" Value="Thanks, enjoy the event!"/>
                    </Container>
                  </Container>
                </Container>
              </Container>
            </Container>
            """;
}

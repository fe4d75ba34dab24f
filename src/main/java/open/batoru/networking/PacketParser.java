package open.batoru.networking;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents a parsed packet.
 */
public class PacketParser {
    
    /**
     * The format is token$checksum#data, or token$data with no checksum. For example, "AB$c#x|y"
     * gives token "AB", checksum "c", data "x|y" and arguments ["x", "y"].
     */
    private final String packetContent;
    private String packetData;
    private String packetToken;
    private boolean isChecksumCorrect;
    
    private final List<String> dataArgsList = new ArrayList<>();

    /**
     * Constructs this parser based on the given packet.
     * @param packetContent - The packet to parse
     */
    public PacketParser(String packetContent) {
        this.packetContent = packetContent;
        
        int tokenHeadEnd = packetContent.indexOf('$');
        // Without a '$', token and data stay null, there are no arguments, and the checksum is
        // never correct.
        if (tokenHeadEnd == -1) return;
        int tokenChecksumEnd = packetContent.indexOf('#');
        if (tokenChecksumEnd != -1) {
            String packetChecksum = packetContent.substring(tokenHeadEnd+1, tokenChecksumEnd);
            packetData = packetContent.substring(tokenChecksumEnd+1);
            // The checksum covers only the text after '#'.
            isChecksumCorrect = packetChecksum.equals(UtilHash.generateChecksum(packetData));
        } else {
            // With no '#', the checksum flag stays false.
            packetData = packetContent.substring(tokenHeadEnd+1);
        }
        packetToken = packetContent.substring(0, tokenHeadEnd);
        
        parseData();
    }

    // Split the data contents of this packet at the pipe character
    private void parseData() {
        // A limit of -1 keeps trailing empty fields: "a||" gives ["a", "", ""]. Empty data gives
        // one empty argument.
        String[] splitData = packetData.split("\\|", -1);
        dataArgsList.addAll(List.of(splitData));
    }

    // INTERACTION

    /**
     * Returns the number of datapoints provided in this packet's data.
     * @return The number of datapoints in this packet
     */
    public int getDataArgsNum() {
        return dataArgsList.size();
    }
    
    /**
     * Returns the argument of this packet at the specified index.
     * @param index - The code of the argument in this packet's data
     * @return The argument in this packet at the specified index, or null if it does not exist
     */
    public String getDataArgument(int index) {
        // An out-of-range index returns null instead of throwing.
        return index >= 0 && index < getDataArgsNum() ? dataArgsList.get(index) : null;
    }    
    
    /**
     * Returns the original, raw packet content.
     * @return The original, raw packet content
     */
    public String getPacketContent() {
        return packetContent;
    }
    
    /**
     * Returns the packet token in this packet.
     * @return The packet token in this packet
     */
    public String getPacketDataToken() {
        return packetToken;
    }
    
    /**
     * Returns the data within the packet, without any checksums or packet heads.
     * @return The data within the packet
     */
    public String getPacketData() {
        return packetData;
    }

    /**
     * Returns true if the response is a status code.
     * @return true if the response is a status code
     */
    public boolean isDataResponseCode() {
        return packetData.startsWith("!");
    }

    /**
     * Returns true if the packet's checksums matches the expected value.
     * @return true if the packet's checksums matches the expected value.
     */
    public boolean isChecksumCorrect() {
        return isChecksumCorrect;
    }
}

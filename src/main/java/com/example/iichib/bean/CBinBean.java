/*
 * Holds one stored binary record: its metadata, a device-type code and the raw bytes, all in
 * public mutable fields that the constructor sets in one call. The device-type code maps to a
 * short label, which toString prints in place of the number.
 */
package com.example.iichib.bean;

public class CBinBean {

    public int ID;
    public long CreateTime;
    public int UserID;
    public String Name;
    public String Path;
    public int FileSize;
    public int ClassID;

    //0x01=SFP,0x02=XFP,0x03=QSFP
    public int DeviceType;

    public int IsPublic;
    public byte[] BinData;

    public int UseCount;
    public long LastUseTime;
    public long LastModifyTime;
    public int Version;


    public static final int DEVICE_TYPE_SFP = 0x01;
    public static final int DEVICE_TYPE_XFP = 0x02;
    public static final int DEVICE_TYPE_QSFP = 0x03;

    /**
     * Takes the fields in declaration order and stores binData as the same array reference, so
     * later changes the caller makes to that array show up in BinData.
     */
    public CBinBean(int ID, long createTime, int userID, String name, String path, int fileSize,
                    int classID, int deviceType, int isPublic, byte[] binData, int useCount,
                    long lastUseTime, long lastModifyTime, int version) {
        this.ID = ID;
        this.CreateTime = createTime;
        this.UserID = userID;
        this.Name = name;
        this.Path = path;
        this.FileSize = fileSize;
        this.ClassID = classID;
        this.DeviceType = deviceType;
        this.IsPublic = isPublic;
        this.BinData = binData;
        this.UseCount = useCount;
        this.LastUseTime = lastUseTime;
        this.LastModifyTime = lastModifyTime;
        this.Version = version;
    }



    /**
     * 获取设备类型的名称
     * @return 设备类型的名称
     */
    public String getDeviceTypeName() {
        // Only codes 1 to 3 have names; any other value, such as 0 or 4, gives "Unknown".
        switch (DeviceType) {
            case DEVICE_TYPE_SFP: return "SFP";
            case DEVICE_TYPE_XFP: return "XFP";
            case DEVICE_TYPE_QSFP: return "QSFP";
            default: return "Unknown";
        }
    }

    @Override
    public String toString() {
        // Prints only the ID, name, path, size and device label, so BinData and the time fields
        // stay out of log output; for example, DeviceType 3 appears as DeviceType=QSFP.
        return "CBinBean{" +
                "ID=" + ID +
                ", Name='" + Name + '\'' +
                ", Path='" + Path + '\'' +
                ", FileSize=" + FileSize +
                ", DeviceType=" + getDeviceTypeName() +
                '}';
    }
}

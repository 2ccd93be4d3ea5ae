package com.example.iichib;

/**
 * 服务器固件模板, 由SocketClient从GetBins应答中构建; BinTemplateActivity用Gson缓存它
 */
public class BinBean {

    public int ID;
    public long CreateTime;
    public int UserID;
    public String BinName;
    public String FilePath;
    public int DeviceType;
    public int BinSize;
    public int BinType;
    public int Version;
    public byte[] BinData;
    public int Status;
    public long UpdateTime;
    public long DeleteTime;
    public int IsDeleted;
    public String ClassifiedName = "";
    public String Device_type = "";

    public BinBean(int ID, long createTime, int userID, String binName, String filePath, int deviceType,
                   int binSize, int binType, int version, byte[] binData, int status,
                   long updateTime, long deleteTime, int isDeleted) {
        this.ID = ID;
        this.CreateTime = createTime;
        this.UserID = userID;
        this.BinName = binName;
        this.FilePath = filePath;
        this.DeviceType = deviceType;
        this.BinSize = binSize;
        this.BinType = binType;
        this.Version = version;
        this.BinData = binData;
        this.Status = status;
        this.UpdateTime = updateTime;
        this.DeleteTime = deleteTime;
        this.IsDeleted = isDeleted;
    }

    public void setClassifiedName(String classifiedName) {
        this.ClassifiedName = classifiedName != null ? classifiedName : "";
    }

    public void setDevice_type(String device_type) {
        this.Device_type = device_type;
    }
}

package cn.zenmerel.driver.slave;

//FIFO溢出回调
public interface DataFifoListener {
    void onFifoOverFlow();
}

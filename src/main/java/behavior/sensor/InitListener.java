/*
 * Declares the callbacks that report whether initialization succeeded or failed.
 */
package behavior.sensor;

/**
 * 初始化结果监听接口。
 */
public interface InitListener {
    void onInitSuccess();

    void onInitFailure(String reason);
}

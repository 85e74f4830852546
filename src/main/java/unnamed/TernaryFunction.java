package unnamed;

/**
 * Callback that takes an operation code, a parameter and a previous result, and returns a new
 * result.
 */
public interface TernaryFunction {
    /**
     * 三元函数
     * @param _op 操作
     * @param _parameter 参数
     * @param _result 结果
     * @return 结果
     */
    Object apply(int _op, Object _parameter, Object _result);
}

package unnamed;

/**
 * Maps an object to a single int size or metric.
 */
public interface Measurer {
    /**
     * @param _object 对象
     * @return 度量值
     */
    int measure(Object _object);
}

package unnamed;

/**
 * 参数过滤器 
 */
public interface ArgsPredicate {
    /**
     * 是否接受对象
     * @param _object 检查对象
     * @param _args 基准对象数组
     * @return 是否接受
     */
    boolean accepts(final Object _object, final Object[] _args);
}

package kd.fi.ar.business.baddebt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ar.business.baddebt.info.AccrualFilterParam;

/**
 * 坏账准备生成接口
 */
public interface IReserve {

    /**
     *@Description 生成准备金单
     *@param filterParam 过滤条件
     *@return java.util.List
     */
    List<DynamicObject> genBaddebtReserve(AccrualFilterParam filterParam);
}

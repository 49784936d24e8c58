package com.cyrelio.values;

/**
 * 读卡器操作状态码
 */
public enum readIDCardStatus {
    // 模块初始化成功
    readIDCard_init_succeed,
    // 模块初始化失败
    readIDCard_init_failed,

    // 打开串口成功
    readIDCard_openCom_succeed,
    // 打开串口失败
    readIDCard_openCom_failed,

    // 模块上电成功
    readIDCard_powerOn_succeed,
    // 模块上电失败
    readIDCard_powerOn_failed,
    // 模块二次初始化成功
    readIDCard_init2_succeed,
    // 模块二次初始化失败
    readIDCard_init2_failed,

    // 模块版本信息读取成功
    readIDCard_getBoardVersion_succeed,
    // 模块版本信息读取失败
    readIDCard_getBoardVersion_failed,

    // 获取安全模块(SAM模块)状态成功
    readIDCard_getSAMStatus_succeed,
    // 获取安全模块(SAM模块)状态失败
    readIDCard_getSAMStatus_failed,

    // 成功获取安全模块(SAM模块)序列号
    readIDCard_getSAMSN_succeed,
    // 获取安全模块(SAM模块)序列号失败
    readIDCard_getSAMSN_failed,

    // 寻卡成功，找到卡
    readIDCard_searchCard_succeed,
    // 寻卡失败
    readIDCard_searchCard_failed,

    // 选卡成功
    readIDCard_selectCard_succeed,
    // 选卡失败
    readIDCard_selectCard_failed,

    // 读卡成功
    readIDCard_readIDCard_succeed,
    // 读卡失败
    readIDCard_readIDCard_failed,

    // 读取新增信息
    // 成功
    readIDCard_readNewAdd_succeed,
    // 失败
    readIDCard_readNewAdd_failed,

    // 释放资源成功
    readIDCard_release_succeed,

    // 模块下电成功
    readIDCard_powerOff_succeed,
    // 模块下电失败
    readIDCard_powerOff_failed,

    // 关闭串口成功
    readIDCard_closeCom_succeed,
    // 关闭串口失败
    readIDCard_closeCom_failed,

    // 串口已打开
    readIDCard_Serialport_opened,

    // 串口已关闭
    readIDCard_Serialport_closeed,

    // 协议头判断成功
    kaer_protocolheader_OK,
    // 协议头判断失败
    kaer_protocolheader_Err,
    // 数据长度判断成功
    kaer_datalenth_OK,
    // 数据长度判断失败
    kaer_datalenth_Err,
    // CRC判断成功
    kaer_validateCRC_OK,
    // CRC判断失败
    kaer_validateCRC_Err,

    // 读取的数据为空
    kaer_data_null,

    // 其他错误
    kaer_other_err
}

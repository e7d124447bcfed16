/*
 * Reads named fields off an object by reflection in the caller's order, and uses that to build
 * order folder names and paths from a storage-path configuration. getOrderFolderPath,
 * getOrderWorkspace and getFolderName(list, order) each pick the config whose isJewelry is false,
 * and return null when that config is not flagged for update. getFolderName(order, config) then
 * pulls the config's fields off the order through getFieldValuesInOrder and joins their values
 * with underscores. Paths are finished through PathCustomizeUtil and PathUtil.
 */
package com.prinono.dentalstation.util;

import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.ObjectUtils;

/**
 * @description: 字段选择器
 **/
public class FieldSelectorUtils {

    // 根据用户指定的字段顺序输出数据
    public static void printFieldsInOrder(Object obj, List<String> fieldNames) {
        // Only fields declared on the object's own class are found, so inherited fields fall into
        // the NoSuchFieldException branch. Values print to standard output and failures to
        // standard error, and the loop goes on after either.
        if (obj == null || fieldNames == null || fieldNames.isEmpty()) {
            return;
        }

        for (String fieldName : fieldNames) {
            try {
                Field field = obj.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                System.out.println(fieldName + ": " + field.get(obj));
            } catch (NoSuchFieldException e) {
                System.err.println("字段不存在: " + fieldName);
            } catch (IllegalAccessException e) {
                System.err.println("无法访问字段: " + fieldName);
            }
        }
    }

    // 将选择的字段放入map中
    public static Map<String, Object> getFieldValuesInOrder(Object obj, List<String> fieldNames) {
        // The LinkedHashMap keeps entries in the order of fieldNames; a name listed twice keeps
        // its first position and holds the same value. A missing or unreadable field does not
        // throw but stores a non-null Chinese message String as its value.
        Map<String, Object> result = new LinkedHashMap<>();
        if (obj == null || fieldNames == null || fieldNames.isEmpty()) {
            return result;
        }

        for (String fieldName : fieldNames) {
            try {
                Field field = obj.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                result.put(fieldName, field.get(obj));
            } catch (NoSuchFieldException e) {
                result.put(fieldName, "字段不存在");
            } catch (IllegalAccessException e) {
                result.put(fieldName, "无法访问");
            }
        }
        return result;
    }

    // 获取没有定制物的文件夹地址
    public static String getOrderFolderPath(List<OrderStoragePathConfig> list, Order order) {
        // toMap keys by isJewelry, so the list may hold at most one config per flag or toMap
        // throws IllegalStateException, and it must hold one with isJewelry false to read from.
        // The same lookup and update check repeat in the two methods below.
        if (ObjectUtils.isEmpty(list)) {
            return null;
        }
        Map<Boolean, OrderStoragePathConfig> collect = list.stream().collect(Collectors.toMap(OrderStoragePathConfig::getIsJewelry, t -> t));
        OrderStoragePathConfig orderStoragePathConfig = collect.get(false);
        if (!orderStoragePathConfig.getIsUpdate()) {
            return null;
        }
        String folderName = getFolderName(order, orderStoragePathConfig);
        return PathUtil.getPath(PathCustomizeUtil.orderPath(orderStoragePathConfig.getOrderWorkspace(), folderName));
    }

    // 获取没有定制物的工单空间地址
    public static String getOrderWorkspace(List<OrderStoragePathConfig> list) {
        if (ObjectUtils.isEmpty(list)) {
            return null;
        }
        Map<Boolean, OrderStoragePathConfig> collect = list.stream().collect(Collectors.toMap(OrderStoragePathConfig::getIsJewelry, t -> t));
        OrderStoragePathConfig orderStoragePathConfig = collect.get(false);
        if (!orderStoragePathConfig.getIsUpdate()) {
            return null;
        }
        return PathUtil.getPath(orderStoragePathConfig.getOrderWorkspace());
    }

    // 获取没有定制物的文件夹名
    public static String getFolderName(List<OrderStoragePathConfig> list, Order order) {
        if (ObjectUtils.isEmpty(list)) {
            return null;
        }
        Map<Boolean, OrderStoragePathConfig> collect = list.stream().collect(Collectors.toMap(OrderStoragePathConfig::getIsJewelry, t -> t));
        OrderStoragePathConfig orderStoragePathConfig = collect.get(false);
        if (!orderStoragePathConfig.getIsUpdate()) {
            return null;
        }
        return getFolderName(order, orderStoragePathConfig);
    }

    // 组合文件夹名
    public static String getFolderName(Order order, OrderStoragePathConfig orderStoragePathConfig) {
        // Fields are taken in the config's order. Null values are skipped and leave no empty slot,
        // while names missing on Order contribute getFieldValuesInOrder's message text.
        // deliverTime and gmtCreate must hold a number that fits in an int, which
        // DateUtil.stampToDate formats as yyyy-MM-dd. Example: fields labOrderNum, customerName
        // and id with values 2, null and 1 build 2_1_, and dropping the last underscore gives 2_1.
        // If every value is null the result is the empty string.
        Map<String, Object> fieldValuesInOrder = getFieldValuesInOrder(order, orderStoragePathConfig.getFields());
        StringBuilder folderName = new StringBuilder();
        for (Map.Entry<String, Object> map : fieldValuesInOrder.entrySet()) {
            if (map.getValue() == null) {
                continue;
            }
            String value = map.getValue().toString();
            if (map.getKey().equals("deliverTime") || map.getKey().equals("gmtCreate")) {
                value = DateUtil.stampToDate(Integer.parseInt(value), "yyyy-MM-dd");
            }
            folderName.append(value).append("_");
        }
        // 去掉末尾的分隔符
        if (folderName.length() == 0) {
            return "";
        }
        return folderName.substring(0, folderName.length() - 1);
    }

    public static void main(String[] args) throws IllegalAccessException {
        Order order = new Order();
        order.setId("1");
        order.setLabOrderNum("2");
        order.setDeliverTime(DateUtil.nowByStamp());
        List<String> fieldsToShow = Arrays.asList(new String[]{"id", "labOrderNum", "customerName", "deliverTime"});
        getFieldValuesInOrder(order, fieldsToShow);
    }
}

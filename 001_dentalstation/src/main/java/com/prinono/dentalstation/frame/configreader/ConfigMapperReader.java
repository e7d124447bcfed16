/*
 * At startup, collects every ConfigMapper bean from the Spring context and fills each one with a
 * list read from a JSON resource. For each mapper, the element type comes from the generic
 * argument of its direct superclass, and the resource path comes from its SysConfigMapper
 * annotation value passed through a ConfigKeySupplier. Supplier instances are cached per supplier
 * class. Jackson reads the resource as a list of that element type and hands it to setData.
 * Highest precedence puts this runner ahead of the other application runners, and any failure
 * throws out of run, which fails application startup.
 */
package com.prinono.dentalstation.frame.configreader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.util.ReflectUtil;
import com.prinono.dentalstation.util.ResourceUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * @description: 启动时读取数据到mapper (优先级高)
 */
@Slf4j
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ConfigMapperReader implements ApplicationRunner {
    @Autowired
    private ApplicationContext applicationContext;
    /**
     * Keyed by supplier class, so mappers that name the same supplier share one instance; it is
     * only touched during the single pass in run.
     */
    private final Map<Class<?>, ConfigKeySupplier> instanceCache
            = new HashMap<>();

    @Override
    public void run(ApplicationArguments args) {
        Map<String, ConfigMapper> beanMap = applicationContext.getBeansOfType(ConfigMapper.class);
        processData(beanMap.values());
    }

    private void processData(Collection<ConfigMapper> readers) {
        long start = System.currentTimeMillis();
        // A failing mapper throws, so the mappers after it are not loaded and the timing log is
        // skipped.
        readers.forEach(this::processData);
        log.info("加载config完成, config个数: {}, 耗时: {}ms", readers.size(), System.currentTimeMillis() - start);
    }

    /**
     * 将对应的数据注入到mapper中，资源文件和mapper的内类型必须一致
     */
    private void processData(ConfigMapper mapper) {
        Class<?> dataClazz = getDataClazz(mapper.getClass());
        String resourcePath = getResourcePath(mapper.getClass());
        log.info(resourcePath);
        try {
            List<?> objects = templateRead(dataClazz, resourcePath);
            mapper.setData(objects);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("没有找到配置文件: " + resourcePath + ", " + e);
        } catch (Exception e) {
            throw new RuntimeException("解析配置文件失败：" + resourcePath + ", " + e);
        }
    }

    private Class<?> getDataClazz(Class<? extends ConfigMapper> clazz) {
        try {
            Type genericSuperclass = clazz.getGenericSuperclass();
            // For example, FooMapper extends ConfigMapper<Foo> yields Foo. A mapper whose direct
            // superclass is not parameterized fails the cast and lands in the catch, and a generic
            // element type fails Class.forName because its type name includes the angle brackets.
            Type actualTypeArgument = ((ParameterizedType) genericSuperclass).getActualTypeArguments()[0];
            return Class.forName(actualTypeArgument.getTypeName());
        } catch (Exception e) {
            throw new RuntimeException("没有找到ConfigMapper泛型参数: " + e);
        }
    }

    /**
     * 根据SysConfigMapper注解获取mapper对应的配置文件路径
     */
    private String getResourcePath(Class<? extends ConfigMapper> clazz) {
        SysConfigMapper annotation = clazz.getAnnotation(SysConfigMapper.class);
        if (annotation == null) {
            throw new RuntimeException(clazz + "需要SysConfigMapper注解");
        }

        Class<? extends ConfigKeySupplier> supplierClass = annotation.keySupplier();
        ConfigKeySupplier supplier = getOrInit(supplierClass);
        // With DefaultSupplier, the annotation value is itself the path. With
        // FileConfigKeySupplier, it is a property name whose value in server.properties becomes
        // the path.
        return supplier.getConfigKey(annotation.value());
    }

    private ConfigKeySupplier getOrInit(Class<? extends ConfigKeySupplier> supplierClass) {
        ConfigKeySupplier supplier = instanceCache.get(supplierClass);
        if (supplier == null) {
            supplier = ReflectUtil.newInstance(supplierClass);
            instanceCache.put(supplierClass, supplier);
        }
        return supplier;
    }

    private <T> List<T> templateRead(Class<T> clazz, String resourcePath) throws FileNotFoundException {
        ObjectMapper mapper = new ObjectMapper();
        try (InputStream inputStream = ResourceUtils.getInputStream(resourcePath);) {
            // constructCollectionType builds List<T>, so the elements come back as instances of
            // clazz rather than maps; try-with-resources closes the stream on both success and
            // failure.
            return mapper.readValue(inputStream,
                    mapper.getTypeFactory().constructCollectionType(List.class, clazz)
            );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

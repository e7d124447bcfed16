/*
 * Before any method marked CncSidValidation runs, checks that the sid in its first argument
 * matches a stored Equipment. Only a missing record stops the call, with EQUIPMENT_NOT_BIND. Any
 * other failure while reading the sid or looking it up is logged, and the method still runs.
 */
package com.prinono.dentalstation.frame.aspect;

import com.prinono.cnc.networkhandler.model.exception.CncBusinessException;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.frame.annotation.CncSidValidation;
import com.prinono.dentalstation.frame.model.CncBizStateCode;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.util.ReflectUtil;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * cnc数据验证，验证请求的加工机sid信息
 *
 */
@Aspect
@Component
@Slf4j
public class CncSidValidationAspect {

    @Autowired
    private EquipmentService equipmentService;

    @Pointcut("@annotation(com.prinono.dentalstation.frame.annotation.CncSidValidation)")
    private void pointcut() {
    }

    @Around("pointcut()")
    public Object around(ProceedingJoinPoint pjp) throws Throwable {
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        CncSidValidation cncSidValidation = signature.getMethod().getAnnotation(CncSidValidation.class);
        String sidPropertyName = cncSidValidation.value();
        // Only the first argument is used. This line sits outside the try, so a method with no
        // arguments fails here with ArrayIndexOutOfBoundsException instead of being logged.
        Object target = pjp.getArgs()[0];
        try {
            String sid = ReflectUtil.getValue(target, sidPropertyName, String.class);
            Equipment equipment = equipmentService.getBySerial(sid);
            if (equipment == null) {
                log.error("接收cnc请求失败，库中没有该加工机信息，serial: {}", sid);
                throw CncBusinessException.except(CncBizStateCode.EQUIPMENT_NOT_BIND);
            }
        } catch (CncBusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("获取hardwareCode失败，method:{}, err:", signature.getMethod(), e);
        }
        // Proceeds with the original, unchanged arguments.
        return pjp.proceed(pjp.getArgs());
    }
}

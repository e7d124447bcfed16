/*
 * Writes and reads an audit trail of actions on Updental orders. recordReceive stores one
 * ORDER_RECEIVE entry with the staff id, order id and current timestamp. getRecord returns every
 * entry for an Updental order id, newest first by that timestamp.
 */
package com.prinono.dentalstation.service.updental;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.UpdentalOrderOptRecord;
import com.prinono.dentalstation.entity.enums.UpdentalOrderOptType;
import com.prinono.dentalstation.service.UpdentalOrderOptRecordService;
import com.prinono.dentalstation.util.DateUtil;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class UpdentalOrderOptRecordServiceImpl extends ServiceImpl<UpdentalOrderOptRecord> implements UpdentalOrderOptRecordService {


    @Override
    public void recordReceive(Integer updentalOrderId, String orderId, String staffId) {
        UpdentalOrderOptRecord optRecord = new UpdentalOrderOptRecord();
        optRecord.setUpdentalOrderId(updentalOrderId);
        optRecord.setUpdentalOptType(UpdentalOrderOptType.ORDER_RECEIVE.code);
        optRecord.setStaffId(staffId);
        optRecord.setOrderId(orderId);
        // getRecord sorts on this creation stamp, so it decides where the entry appears in the
        // history.
        optRecord.setGmtCreate(DateUtil.nowByStamp());
        this.save(optRecord);
    }

    @Override
    public List<UpdentalOrderOptRecord> getRecord(Integer updentalOrderId) {
        // Filters only by updentalOrderId, so entries of every action type come back together in
        // one list.
        return super.lambdaQuery()
                .eq(UpdentalOrderOptRecord::getUpdentalOrderId, updentalOrderId)
                .orderByDesc(UpdentalOrderOptRecord::getGmtCreate)
                .list();
    }


}

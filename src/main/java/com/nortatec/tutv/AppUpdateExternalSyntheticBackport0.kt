package com.nortatec.tutv

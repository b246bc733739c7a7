package com.sydabex.config;

public class AppConfig {
}
